/*
 * The list of the SDK server stand-in's service groups (a plain stand-in of the SDK server for
 * local runs and tests): SdkServerStub.start calls installAll, and each group adds its line here.
 */
package stub;

public class StubServices {

    public static void installAll(SdkServerStub server) {
        ConfigServices.install(server);
        PayServices.install(server);
        TipsServices.install(server);
        LogServices.install(server);
        AccountServices.install(server);
        AlipayServices.install(server);
        UpdateServices.install(server);
    }
}
