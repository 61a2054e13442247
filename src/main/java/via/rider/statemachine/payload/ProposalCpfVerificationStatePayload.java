/*
 * Proposal payload that also carries where CPF verification happens, as an env and stage pair held
 * in WebViewState.
 */
package via.rider.statemachine.payload;


public class ProposalCpfVerificationStatePayload extends ProposalStatePayload {

    private WebViewState webViewState;

    public ProposalCpfVerificationStatePayload(CorePayload corePayload) {
        super(corePayload);
    }

    /**
     * Where the rider's CPF is verified: the verification page's environment and stage, as the
     * missing-CPF error gave them.
     */
    public WebViewState getWebViewState() {
        return webViewState;
    }

    /**
     * Returns this, so it can be chained straight after construction.
     */
    public ProposalCpfVerificationStatePayload setWebViewState(WebViewState webViewState) {
        this.webViewState = webViewState;
        return this;
    }

    /**
     * Both fields are final and set only in the constructor; as java.io.Serializable, its two
     * Strings serialize by default.
     */
    public static class WebViewState implements java.io.Serializable {
        private final String env;
        private final String stage;

        public WebViewState(String env, String stage) {
            this.env = env;
            this.stage = stage;
        }

        public String getEnv() {
            return env;
        }

        public String getStage() {
            return stage;
        }
    }
}
