/*
 * Builds one SessionManager and hands it to a ScriptIssuer, a CardServiceImpl and a
 * CardCommandsImpl, so the APDU handler, listener and sign data set here through the manager are
 * shared by all three. The getters return the issuer as the APDU command service, and the card
 * service.
 */
package speech.sdk;

import cn.com.fmsh.script.ApduHandler;

public class CardReaderImpl implements CardReader {

    private SessionManager sessionManager;
    private ScriptIssuer scriptIssuer;
    private CardServiceImpl cardServiceImpl;
    private CardCommands cardCommands;
    /**
     * The fields are assigned only here, so each getter returns the same instance for the reader's
     * whole lifetime.
     */
    public CardReaderImpl() {

        sessionManager = new SessionManager();

        scriptIssuer = new ScriptIssuer(sessionManager);

        cardServiceImpl = new CardServiceImpl(sessionManager);

        cardCommands = new CardCommandsImpl(sessionManager);
    }
    @Override
    public ApduCommandService getApduCommandService() {
        return scriptIssuer;
    }




    @Override
    public void setApduHandler(ApduHandler apduHandler) {
        sessionManager.setApduHandler(apduHandler);
    }

    @Override
    public void setListener(ApduCommand listener) {
        sessionManager.setListener(listener);
    }

    @Override
    public void setSignData(byte[] signData) {
        sessionManager.setSignData(signData);
    }



    @Override
    public CardService getCardService() {
        return cardServiceImpl;
    }


}
