package net.renvodor.masses;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import app.net.http.AppUtils;
import app.ui.CookeryFragment;

/** Reaches the recipe screens as a user does: splash, main screen, recipes tab. */
public abstract class RecipeTestBase extends ShopTestBase {

    /** A returning user (agreement and permissions given): the splash opens MainActivity itself. */
    MainActivity openMain() {
        AppUtils.writeObjectToFile(app(), "{\"agreemented\":1}", "agreement.json", false);
        AppUtils.writeObjectToFile(app(), "{\"done\":1}", "permission.json", false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    CookeryFragment openRecipes(MainActivity main) {
        main.findViewById(R.id.txv_menu_cookery).performClick();
        waitFor(() -> main.pages[3] != null && main.pages[3].rootView != null);
        CookeryFragment f = (CookeryFragment) main.pages[3];
        waitFor(() -> !f.loading);
        return f;
    }

    /** A card of a recipe column as its adapter binds it. */
    static View card(ListView column, int position) {
        return column.getAdapter().getView(position, null, column);
    }

    /** The user's cart lines on the server. */
    JSONArray cartOnServer() throws Exception {
        return datasOnServer(AppUtils.tradeUrl("/shopcart_datas"));
    }

    /** The "datas" the server answers for the user and store. */
    JSONArray datasOnServer(String url) throws Exception {
        JSONObject p = new JSONObject().put("uid", app().user.id).put("region_id", app().region.id);
        JSONObject[] got = {null};
        app().apiClient.postAsync(url, p, null, 0, r -> got[0] = r.json);
        waitFor(() -> got[0] != null);
        return got[0].optJSONArray("datas");
    }
}
