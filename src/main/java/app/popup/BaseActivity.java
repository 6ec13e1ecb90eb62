/*
 * Base activity that keeps the application object as BirdApplication and gives subclasses a
 * loading-overlay toggle and toast helpers.
 */
package app.popup;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wang.avi.AVLoadingIndicatorView;

import net.renvodor.masses.BirdApplication;

public class BaseActivity extends AppCompatActivity {
    public BirdApplication app;
    public RelativeLayout loadingContainer;
    public AVLoadingIndicatorView loadingView;

    @Override
    public void onCreate(Bundle inst) {
        super.onCreate(inst);
        // The cast throws ClassCastException if getApplication returns a type other than
        // BirdApplication.
        app = (BirdApplication) getApplication();
    }

    public void initData() {
    }

    public void setLoadingVisible(boolean show) {
        // Nothing here assigns loadingContainer; until a subclass sets it, this call has no
        // effect.
        if (loadingContainer != null) {
            loadingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * length goes straight to Toast.makeText, so pass Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public void showToastRes(int resId, int length) {
        String msg = getResources().getString(resId);
        Toast toast = Toast.makeText(this, msg, length);
        toast.show();
    }

    public void showToastText(String msg, int length) {
        Toast toast = Toast.makeText(this, msg, length);
        toast.show();
    }

}
