// A plain stand-in of the SDK server's log upload service (system.sdklog) for local runs and tests:
// it decompresses each upload with the project's CodecUtil, keeps the log lines per log type
// (1 error, 2 stat) and answers success when it accepted them, a failure when it did not.
package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import cn.uc.gamesdk.http.ParamKeys;
import cn.uc.gamesdk.util.CodecUtil;

public class LogServices {

    /** Failure code of a refused upload. */
    public static final int CODE_REFUSED = 0;

    private final Map<Integer, List<String>> received = new HashMap<Integer, List<String>>();

    private boolean accepting = true;

    public static void install(SdkServerStub server) {
        final LogServices logs = new LogServices();
        server.putComponent(logs);
        server.register("system.sdklog", new SdkServerStub.Service() {
            public Object handle(JSONObject request) throws SdkServerStub.Failure {
                return logs.upload(request.optJSONObject(ParamKeys.DATA));
            }
        });
    }

    private synchronized Object upload(JSONObject data) throws SdkServerStub.Failure {
        if (!accepting) {
            throw new SdkServerStub.Failure(CODE_REFUSED, "log upload refused");
        }
        int logType = data == null ? 0 : data.optInt(ParamKeys.LOG_TYPE);
        if (logType != 1 && logType != 2) {
            throw new SdkServerStub.Failure(CODE_REFUSED, "unknown log type " + logType);
        }
        String text;
        try {
            text = CodecUtil.decompress(data.optString(ParamKeys.CONTENT, ""));
        } catch (Exception e) {
            text = null;
        }
        if (text == null || text.length() == 0) {
            throw new SdkServerStub.Failure(CODE_REFUSED, "log content cannot be read");
        }
        List<String> lines = received.get(logType);
        if (lines == null) {
            lines = new ArrayList<String>();
            received.put(logType, lines);
        }
        int count = 0;
        for (String line : text.split("\r?\n")) {
            if (line.length() > 0) {
                lines.add(line);
                count++;
            }
        }
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("count", count);
        return new JSONObject(answer);
    }

    /** The lines kept so far for a log type (1 error, 2 stat). */
    public synchronized List<String> lines(int logType) {
        List<String> lines = received.get(logType);
        return lines == null ? new ArrayList<String>() : new ArrayList<String>(lines);
    }

    /** Whether uploads are accepted (true at start); a refused upload gets CODE_REFUSED. */
    public synchronized void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }
}
