/*
 * Checks TipsView, which shows one tip as an icon, a text line and a close button. The tests cover
 * highlighting of text between '#' marks, truncation that cuts through a mark, opening the tips
 * page on tap, and which stored tips the close button removes. TipsInfoDao stores the tips, and
 * the tests tie them to AppContext.ucid.
 */
package cn.uc.gamesdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.ImageView;
import android.widget.TextView;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.dao.tips.TipsInfoDao;
import cn.uc.gamesdk.model.TipsInfo;
import cn.uc.gamesdk.resource.update.UIRexConfCtrl;

import java.util.Arrays;
import java.util.Queue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TipsViewTest {

    private Application app;
    private TipsView view;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.context = app;
        // Stored tips carry this ucid, and the view and the DAO use the shared value.
        AppContext.ucid = 1001;
        view = new TipsView(app);
    }

    /**
     * Child 0 is the icon, child 1 the text and child 2 the close button.
     */
    private TextView text() {
        return (TextView) view.getChildAt(1);
    }

    @Test
    public void theTipsImagesComeFromTheH5ProjectsConfFolder() {
        // The H5 entry configuration is loaded first and the view is rebuilt, so its images come
        // from that configuration.
        UIRexConfCtrl.initUIHtmlEntryConf();
        view = new TipsView(app);

        assertNotNull(view.getBackground());
        assertNotNull(((ImageView) view.getChildAt(0)).getDrawable());
        assertNotNull(view.getChildAt(2).getBackground());
    }

    @Test
    public void textBetweenTheMarksIsHighlightedAndTheMarksDropped() {
        // The two '#' marks are dropped, so "a#bc#d" shows as "abcd". The colour and underline
        // spans cover indices 1 to 3, the "bc" that sat between the marks.
        view.setMessage("a#bc#d");

        Spanned shown = (Spanned) text().getText();
        assertEquals("abcd", shown.toString());
        ForegroundColorSpan color = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xfffd7b35, color.getForegroundColor());
        assertEquals(1, shown.getSpanStart(color));
        assertEquals(3, shown.getSpanEnd(color));
        UnderlineSpan line = shown.getSpans(0, shown.length(), UnderlineSpan.class)[0];
        assertEquals(1, shown.getSpanStart(line));
        assertEquals(3, shown.getSpanEnd(line));
    }

    @Test
    public void aMarkCutOffByTruncationLeavesNoHighlight() {
        // Twenty characters are cut to the first 16 plus "...". The closing '#' is lost, so the
        // lone '#' stays as plain text and no span is added.
        view.setMessage("0123456789abcd#efgh#");

        assertEquals("0123456789abcd#e...", text().getText().toString());
        assertFalse(text().getText() instanceof Spanned
                && ((Spanned) text().getText()).getSpans(0, 19, Object.class).length > 0);
    }

    @Test
    public void tapOnATipWithAUrlOpensTheTipsPage() {
        TipsInfo tip = new TipsInfo();
        tip.setContentUrl("http://127.0.0.1:1/tips/7");
        view.bindTipsInfo(tip);

        text().performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SdkWebActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("tipsPage", started.getStringExtra("uiBusiness"));
        assertEquals("http://127.0.0.1:1/tips/7", started.getStringExtra("url"));

        // A tip with no content URL does nothing when tapped; no activity is started.
        view.bindTipsInfo(new TipsInfo());
        text().performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closeRemovesTheTipUnlessItsShowModeIsOne() {
        TipsInfoDao dao = new TipsInfoDao();
        long now = System.currentTimeMillis();
        TipsInfo[] tips = new TipsInfo[2];
        for (int i = 0; i < 2; i++) {
            tips[i] = new TipsInfo();
            tips[i].setMsgId(i);
            tips[i].setUcid(AppContext.ucid);
            tips[i].setMsgRate(i);
            tips[i].setPriority(i);
            tips[i].setContent("tip " + i);
            // The show window runs from a second ago to an hour ahead, so both tips count as
            // pending now.
            tips[i].setStartTime(now - 1000);
            tips[i].setEndTime(now + 3600 * 1000L);
        }
        dao.saveTipsInfos(Arrays.asList(tips));

        // Each pending tip is bound and closed in turn; afterwards only the tip with msgRate 1 is
        // still pending.
        for (TipsInfo stored : dao.loadPendingTips()) {
            view.bindTipsInfo(stored);
            view.getChildAt(2).performClick();
        }

        Queue<TipsInfo> left = dao.loadPendingTips();
        assertEquals(1, left.size());
        assertEquals(1, left.peek().getMsgRate());
    }
}
