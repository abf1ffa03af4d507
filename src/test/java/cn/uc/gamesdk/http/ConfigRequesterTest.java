/*
 * Checks ConfigRequester's POSTs and ConfigResponse's parsing against a local SdkServerStub set as
 * the SDK's server. Services registered by name either answer with a JSONObject or throw
 * SdkServerStub.Failure with a code and message. The tests read back the resulting
 * ConfigResponse's success flag, code, message and update frequency, and whether a call reached
 * the server at all.
 */
package cn.uc.gamesdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import cn.uc.gamesdk.core.AppContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.SdkServerStub;

@RunWith(RobolectricTestRunner.class)
public class ConfigRequesterTest {

    private SdkServerStub server;

    @Before
    public void setUp() throws Exception {
        AppContext.context = RuntimeEnvironment.getApplication();
        server = SdkServerStub.start(0);
        server.pointSdkHere();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void serverFailureCodeAndMessageComeThrough() {
        server.register("test.fail", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                // The message echoes data.k from the request, so "wrong v" shows the JSON body
                // string arrived as the data object.
                throw new SdkServerStub.Failure(101, "wrong " + request.optJSONObject("data").optString("k"));
            }
        });
        ConfigResponse rsp = ConfigRequester.postDataNoUrl(null, "test.fail", "{\"k\":\"v\"}");
        assertFalse(rsp.isSuccess());
        assertEquals(101, rsp.getCode());
        assertEquals("wrong v", rsp.getMsg());
        // Even a failed response carries the server's update frequency.
        assertEquals(server.getUpdateFreq(), rsp.getUpdateFreq());
    }

    @Test
    public void serviceWithoutScopeGoesToTheDefaultHost() {
        // "ping" has no dotted prefix, unlike "test.fail".
        server.register("ping", new SdkServerStub.Service() {
            public Object handle(JSONObject request) {
                return new JSONObject();
            }
        });
        assertTrue(ConfigRequester.postDataNoUrl(null, "ping", "{}").isSuccess());
    }

    @Test
    public void answerWithoutStateIsAFailure() {
        // A reply with an id and data but no state is not a success. The code depends on the
        // service: ucid.user.login gets CODE_NOT_INITIALIZED, while system.config gets
        // CODE_NO_RESPONSE.
        ConfigResponse rsp = new ConfigResponse("ucid.user.login", "{\"id\":1,\"data\":{\"a\":1}}");
        assertFalse(rsp.isSuccess());
        assertEquals(ConfigResponse.CODE_NOT_INITIALIZED, rsp.getCode());
        assertEquals(ConfigResponse.CODE_NO_RESPONSE, new ConfigResponse("system.config", "{\"id\":1}").getCode());
    }

    @Test
    public void standInDownGivesNoResponse() {
        // With the server stopped, the same split by service appears. system.config gets
        // CODE_NO_RESPONSE, and ucid.user.login sent through postDataWithExInfo gets
        // CODE_NOT_INITIALIZED.
        server.stop();
        ConfigResponse rsp = ConfigRequester.postData(null, "system.config", null);
        assertFalse(rsp.isSuccess());
        assertEquals(ConfigResponse.CODE_NO_RESPONSE, rsp.getCode());
        assertEquals(ConfigResponse.CODE_NOT_INITIALIZED, ConfigRequester.postDataWithExInfo("ucid.user.login", null).getCode());
    }

    @Test
    public void noNetworkSendsNothing() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ConfigResponse rsp = ConfigRequester.postData(null, "system.config", null);
        assertEquals(ConfigResponse.CODE_NO_NETWORK, rsp.getCode());
        // An empty call log shows the request never reached the server.
        assertTrue(server.getCalls().isEmpty());
    }
}
