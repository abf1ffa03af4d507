/*
 * Checks how TipsInfoDao saves and loads TipsInfo rows in the Robolectric app's database, with
 * AppContext.ucid choosing the account. tip() builds a row whose start and end times are offsets
 * from now, so a negative offset lies in the past. loadedMsgIds lists the msgIds that
 * loadPendingTips returns, in the order it returns them. The tests cover expiry, rows kept per
 * account, repeated saves and load order.
 */
package cn.uc.gamesdk.dao.tips;

import static org.junit.Assert.assertEquals;

import cn.uc.gamesdk.core.AppContext;
import cn.uc.gamesdk.model.TipsInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TipsInfoDaoTest {

    /**
     * One hour in milliseconds: 3600 * 1000 = 3,600,000. The L makes the product a long.
     */
    private static final long HOUR = 3600 * 1000L;

    private final TipsInfoDao dao = new TipsInfoDao();

    @Before
    public void setUp() {
        AppContext.context = RuntimeEnvironment.getApplication();
        // tip() stamps this ucid on each row it builds. Tests change it to switch accounts.
        AppContext.ucid = 1001;
    }

    /**
     * startIn and endIn are millisecond offsets from the current time. For example, -HOUR and HOUR
     * give a tip that started an hour ago and ends in an hour.
     */
    private static TipsInfo tip(int msgId, int priority, long startIn, long endIn) {
        long now = System.currentTimeMillis();
        TipsInfo t = new TipsInfo();
        t.setMsgId(msgId);
        t.setPriority(priority);
        t.setContent("tip " + msgId);
        t.setContentUrl("");
        t.setDisplayTime(4);
        t.setMsgRate(1);
        t.setMsgType(2);
        t.setStartTime(now + startIn);
        t.setEndTime(now + endIn);
        t.setUcid(AppContext.ucid);
        return t;
    }

    private List<Integer> loadedMsgIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (TipsInfo t : dao.loadPendingTips()) {
            ids.add(t.getMsgId());
        }
        return ids;
    }

    @Test
    public void expiredTipsAreDeletedOnLoadAndFutureOnesWait() {
        // Tip 1 ended a millisecond ago, tip 2 starts in an hour, and tip 3 is running now.
        dao.saveTipsInfos(Arrays.asList(tip(1, 1, -HOUR, -1), tip(2, 1, HOUR, 2 * HOUR), tip(3, 1, -HOUR, HOUR)));

        // the query itself does not look at end_time: only the delete on load keeps tip 1 out
        assertEquals(Arrays.asList(3), loadedMsgIds());
    }

    @Test
    public void tipsAreKeptPerUcid() {
        dao.saveTipsInfos(Arrays.asList(tip(5, 1, -HOUR, HOUR)));

        // After switching to account 2002, the row saved for 1001 is not loaded.
        AppContext.ucid = 2002;
        assertEquals(Arrays.<Integer>asList(), loadedMsgIds());
        // the same message for another account is its own row
        dao.saveTipsInfos(Arrays.asList(tip(5, 1, -HOUR, HOUR)));
        assertEquals(Arrays.asList(5), loadedMsgIds());

        AppContext.ucid = 1001;
        // Account 1001 still finds its own row, untouched by the save made for 2002.
        assertEquals(Arrays.asList(5), loadedMsgIds());
    }

    @Test
    public void savingTheSameTipsAgainAddsNoDuplicates() {
        List<TipsInfo> tips = Arrays.asList(tip(6, 1, -HOUR, HOUR), tip(7, 2, -HOUR, HOUR));
        dao.saveTipsInfos(tips);
        // The same two tips are saved twice.
        dao.saveTipsInfos(tips);

        assertEquals(Arrays.asList(6, 7), loadedMsgIds());
    }

    @Test
    public void tipsLoadByPriorityThenMsgIdWithTheirShowFields() {
        TipsInfo shown = tip(4, 1, -HOUR, HOUR);
        shown.setMsgType(1);
        shown.setMsgRate(0);
        // The priorities are 3, 1, 1 and 2 for msgIds 1, 4, 2 and 3. Ascending priority puts 2 and
        // 4 first, with the tie broken by msgId, then 3, then 1.
        dao.saveTipsInfos(Arrays.asList(tip(1, 3, -HOUR, HOUR), shown, tip(2, 1, -HOUR, HOUR), tip(3, 2, -HOUR, HOUR)));

        assertEquals(Arrays.asList(2, 4, 3, 1), loadedMsgIds());
        // Index 1 in load order is tip 4, the one whose msgType and msgRate were changed before
        // saving.
        TipsInfo loaded = dao.loadPendingTips().toArray(new TipsInfo[0])[1];
        assertEquals(1, loaded.getMsgType());
        assertEquals(0, loaded.getMsgRate());
        assertEquals(4, loaded.getDisplayTime());
        assertEquals("tip 4", loaded.getContent());
    }
}
