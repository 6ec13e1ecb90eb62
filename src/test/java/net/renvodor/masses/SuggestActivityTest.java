/*
 * Sends a suggestion through SuggestActivity and reads the answer back. The flow: an empty history
 * first, the toast for empty content, two tags and some text, then a server-side answer read back
 * in a second activity. The first activity finishes after a successful send.
 */
package net.renvodor.masses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Suggestions, opened from the Me screen with the user's id. */
public class SuggestActivityTest extends ShopTestBase {
    SuggestActivity open(int uid) {
        Intent intent = new Intent(app(), SuggestActivity.class).putExtra("uid", uid);
        return Robolectric.buildActivity(SuggestActivity.class, intent).setup().get();
    }

    @Test
    public void sendASuggestionThenReadTheAnswer() {
        int uid = signIn("w3").id;
        SuggestActivity a = open(uid);
        waitFor(() -> a.noDataLayout.getVisibility() == View.VISIBLE);
        a.submitButton.performClick();
        assertEquals("请填写您的意见或投诉内容", ShadowToast.getTextOfLatestToast());
        // Tags are picked by index. The row checks below expect the express item selected and the
        // service item not.
        a.tagViews[0].performClick();
        a.tagViews[3].performClick();
        a.contentInput.setText("送货太慢");
        a.submitButton.performClick();
        waitFor(() -> "提交成功，感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(a::isFinishing);

        // The answer is added on the server directly. A new activity is opened because the first
        // one has finished.
        server.answerSuggest(uid, "已安排加快配送");
        SuggestActivity b = open(uid);
        waitFor(() -> b.suggestAdapter.getCount() == 1);
        // A null convertView makes the adapter inflate a fresh row to inspect.
        View row = b.suggestAdapter.getView(0, null, b.suggestListView);
        assertEquals("送货太慢", ((TextView) row.findViewById(R.id.suggest_tv_content)).getText().toString());
        assertEquals("已安排加快配送", ((TextView) row.findViewById(R.id.suggest_tv_result)).getText().toString());
        assertTrue(row.findViewById(R.id.suggest_tv_item_express).isSelected());
        assertTrue(!row.findViewById(R.id.suggest_tv_item_service).isSelected());
    }
}
