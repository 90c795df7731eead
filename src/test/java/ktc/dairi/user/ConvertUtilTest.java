/*
 * Checks ConvertUtil against the test server in three cases. A type "1" version answer is read as
 * single fields. A type "2" position list has fields that join both registered drivers' values in
 * one order. An empty map comes back for an unknown path and again once the server has stopped.
 */
package ktc.dairi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import ktc.dairi.stub.StandInServer;

import org.junit.Test;

public class ConvertUtilTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void readsSingleAndListAnswersAndGivesAnEmptyMapWhenARequestFails() {
        ConvertUtil util = new ConvertUtil();
        HashMap<String, String> single = util.DownloadAPIData(api() + "KtcApplicationVersion/", "code=new_dairi_user", "1", "ApplicationVersion", "");
        assertEquals("1.0", single.get("versionName"));

        StandInServer.Member kim = server.register(DRIVER_HP, "김기사", "대리", "기사");
        StandInServer.Member park = server.register("01033334444", "박기사", "대리", "기사");
        // Both drivers share one position close to the asked point, so the list answer holds two
        // items.
        kim.poix = park.poix = "127.02800";
        kim.poiy = park.poiy = "37.49800";
        HashMap<String, String> list = util.DownloadAPIData(api() + "GetCarPos/",
                "cwnum=1,poix=127!02765,poiy=37!49795,distance=1000,type=대리", "2", "ArrayOfTaxiPos", "TaxiPos");
        assertEquals(kim.cwnum + "," + park.cwnum, list.get("cwnum"));
        assertEquals("김기사,박기사", list.get("name"));
        assertEquals(DRIVER_HP + ",01033334444", list.get("hp"));

        // An unknown path fails the request, which must give an empty map rather than an
        // exception.
        assertTrue(util.DownloadAPIData(server.root() + "gone/", "cwnum=1", "1", "Common", "").isEmpty());
        server.stop();
        assertTrue(util.DownloadAPIData(api() + "KtcApplicationVersion/", "code=new_dairi_user", "1", "ApplicationVersion", "").isEmpty());
    }
}
