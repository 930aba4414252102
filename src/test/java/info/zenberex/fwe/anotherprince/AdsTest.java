/*
 * Checks how the activity handles tapjoy commands from the page. A check call picks the
 * placement's show script, or a hide script for an unknown placement. A show call for a finished
 * video hands the reward to the page along with a digest. A reward request brings MainActivity
 * back to the front and completes the request.
 */
package info.zenberex.fwe.anotherprince;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tapjoy.TJActionRequest;

import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;

public class AdsTest extends HostTestBase {

    @Test
    public void checkShowsReadyAdButtonElseHidesIt() {
        launch();

        host.act("app-api://tapjoy,check,CurrencyShop");
        assertEquals("javascript:tapjoy.CurrencyShopShow();", web().getLastEvaluatedJavascript());

        host.act("app-api://tapjoy,check,Unknown");
        assertEquals("javascript:tapjoy.hide();", web().getLastEvaluatedJavascript());
    }

    @Test
    public void finishedVideoHandsTheRewardToThePage() throws Exception {
        launch();
        String socialId = activity.socialId;

        host.act("app-api://tapjoy,show,InsufficientTicket,S1");

        // The expected digest is the MD5 of the social id, placement, reward id and a fixed suffix
        // joined by colons. %032x on the positive BigInteger keeps leading zeros, so a digest
        // starting with byte 0x0a prints as 0a rather than a.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(
                (socialId + ":InsufficientTicket:S1:YOUR_REWARD_SECRET").getBytes("UTF-8"));
        assertEquals("javascript:tapjoy.getInsufficientTicket('" + socialId + "','S1','"
                + String.format("%032x", new BigInteger(1, md5)) + "')", web().getLastEvaluatedJavascript());
    }

    @Test
    public void rewardRequestBringsTheAppToTheFront() {
        launch();
        final boolean[] completed = {false};

        activity.onRewardRequest(activity.insufficientHpPlacement, new TJActionRequest() {
            @Override
            public void completed() {
                completed[0] = true;
            }
        }, "gem", 1);
        host.settle();

        Intent intent = host.startedActivities.get(0);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        assertTrue(completed[0]);
    }
}
