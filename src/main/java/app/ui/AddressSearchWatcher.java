package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.concurrent.ExecutorService;

import net.renvodor.masses.AddressChoiceActivity;

public class AddressSearchWatcher implements TextWatcher {
    public final AddressChoiceActivity activity;

    public AddressSearchWatcher(AddressChoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    /**
     * Each edit with non-blank text starts a new tip search. Empty or whitespace-only text starts
     * none. Results go to activity.tipListener.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        String newText = s.toString().trim();

        if (newText.length() > 0) {
            c.a.a.c.g.b_2 inputQuery = new c.a.a.c.g.b_2(newText, "");
            c.a.a.c.g.a_2 mInputTipSearch = new c.a.a.c.g.a_2(activity, inputQuery);
            inputQuery.d = true;
            c.a.a.c.g.a_2.a_3 tipListener = activity.tipListener;
            // The listener and the request both need the search's request object; without it
            // nothing is sent.
            if (null != mInputTipSearch.a) {
                ((c.a.a.c.a.j) mInputTipSearch.a).b = tipListener;
            }

            if (null != mInputTipSearch.a) {
                c.a.a.c.a.j request = (c.a.a.c.a.j) mInputTipSearch.a;
                // run the tip request asynchronously on the search executor
                try {
                    c.a.a.c.a.f pool = c.a.a.c.a.f.a();
                    c.a.a.c.a.i task = new c.a.a.c.a.i(request);
                    ExecutorService executor = pool.b;
                    // With no executor the task is dropped silently. Any throwable raised while
                    // scheduling is logged rather than thrown out of the watcher.
                    if (executor != null) {
                        executor.execute(task);
                    }
                } catch (Throwable e) {
                    a.a.a.a.a_2.Y(e, "Inputtips", "requestInputtipsAsynThrowable");
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }
}
