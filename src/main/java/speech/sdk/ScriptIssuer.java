/*
 * Runs card-issuing scripts in which a remote server drives a local secure element. Each public
 * entry point builds a TLV request message, resolves a server URL from session configuration, and
 * sends it. While the server's reply starts with the continue status, it hands back APDU blocks;
 * these are executed through the session's channel pool and their results are posted back.
 * runScript and exchangeApdus both contain this loop and share the session, logger, cancel flag
 * and stage fields. The APDU handler is claimed before the first transmit and released after the
 * loop with releaseApdu.
 */
package speech.sdk;

import cn.com.fmsh.FM_Exception;
import cn.com.fmsh.communication.message.exception.FMCommunicationMessageException;
import cn.com.fmsh.script.ApduHandler;
import cn.com.fmsh.script.exception.FMScriptHandleException;
import cn.com.fmsh.tsm.business.enums.EnumAppManageOperateType;
import cn.com.fmsh.tsm.business.enums.EnumCardAppType;
import cn.com.fmsh.tsm.business.enums.EnumIssueProcess;
import cn.com.fmsh.tsm.business.exception.BusinessException;

import java.util.Arrays;
import java.util.List;

/**
 * Implements ApduCommandService on top of a SessionManager. Every operation assumes the session
 * supplies a message builder, a server URL under the same numeric key as the request message type,
 * an APDU handler and a channel pool.
 */
public class ScriptIssuer implements ApduCommandService {

    /**
     * Last reply kept by runScript: the full final server reply, or the bytes of the -76 tag when
     * a failure reply carries one.
     */
    private byte[] response = null;
    /**
     * Cleared at the start of each runScript and exchangeApdus call, and checked at the top of
     * every loop round before the next APDU is executed.
     */
    private boolean cancelRequested = false;
    /**
     * Receives onIssueProcess progress callbacks during runScript and exchangeApdus; when it is
     * null, progress codes are parsed but not reported.
     */
    private IssueListener listener;
    private final int stateIdle = 0;
    private final int stateBusy = 1;
    private final int stateDone = 2;
    private final int stateFailed = 3;
    /**
     * A 32-byte buffer; the constructor writes 0x90 at index 30, and every other byte stays zero.
     */
    private final byte[] padBuffer = new byte[32];
    /**
     * Gates progress reporting, since listener callbacks fire only while stage equals stateIdle;
     * executeScript resets it to stateIdle before each run.
     */
    private int stage = stateIdle;
    private Logger3 logger = null;
    /**
     * The fully qualified class name, used as the tag on every log call.
     */
    private final String tag = ScriptIssuer.class.getName();
    private SessionManager session;

    /**
     * Stores the session that later supplies the message builder, configuration, transport and
     * APDU execution, and fetches the logger once; deleteApp and executeScript fetch it again if
     * it is still null.
     */
    public ScriptIssuer(SessionManager session) {
        padBuffer[30] = (byte) 0x90;
        this.session = session;
        logger = LoggerFactory.getInstance().getLogger();
    }

    /**
     * Note the parameter order is cmdType, cardAid, while executeScript takes cardAid, cmdType.
     * cardNo only prefixes error texts and labels checkSignIn and transmit calls. The method
     * returns true only when the final reply's first two bytes equal FrameBytesAlt.tableOne; any
     * other final status takes the failure path and ends with false.
     */
    private final boolean runScript(int cmdType, byte[] cardAid, byte[] param, byte[] kek, String cardNo) throws BusinessException {
        cancelRequested = false;
        // Checks run in a fixed order: session, message builder, URL under key 8812, sign-in, then
        // handler availability. Nothing is sent to the server until all of them have been passed.
        if (session == null) {
            if (logger != null) logger.error(tag, cardNo + MessageText.decode(162, ""));
            throw new BusinessException(cardNo +
                    ErrorText.decode("", 5, 10), BusinessException.ErrorMessage.local_business_init_fail);
        }

        MessageBuilder messageParser = session.getMessageParser();
        if (messageParser == null) {
            if (logger != null)
                logger.error(tag, cardNo + FM_Exception.insert(154, 41, ""));
            throw new BusinessException(cardNo +
                    NoticeText.decode("", 162), BusinessException.ErrorMessage.local_message_load_config_fail);
        }

        String url = session.getConfigString(8812);
        if (url == null) {
            if (logger != null)
                logger.error(tag, cardNo + PromptText.decode(5, 113, ""));
            throw new BusinessException(cardNo + ErrorText.decode("", 198, 14), BusinessException.ErrorMessage.local_app_query_server_fail);
        }
        // Sign-in is checked against the same URL the script will be sent to, before the APDU
        // handler is claimed.
        session.checkSignIn(cardNo, url);

        ApduHandler apduPatcher = session.getApduHandler();
        if (apduPatcher == null) {
            if (logger != null) logger.warn(tag, ByteCodec.decode("", 2));
            session.failWith(PromptText.decode(5, 70, ""),
                    BusinessException.ErrorMessage.local_business_apdu_handler_null, false);
        }

        // When d() reports true, the call is failed with the busying error. Otherwise b() is
        // invoked, and releaseApdu(true) after the loop is its counterpart.
        if (apduPatcher.d()) {
            if (logger != null)
                logger.warn(tag, ErrorText.decode("", 4, 60));
            session.failWith(NoticeText.decode("",
                    3), BusinessException.ErrorMessage.local_business_apdu_handler_busying, false);
        } else {
            apduPatcher.b();
        }

        // A null or zero-length param becomes an empty array, so tag -79 is always present in the
        // first request, possibly with a zero-length value.
        byte[] data = ((param == null) || (param.length < 1)) ? new byte[0] : param;
        byte[] extraData = new byte[0];
        CommandMessage reqMessage = messageParser.createMessage(8812);
        TlvNode apduItem;
        byte[] scriptData = null;
        try {

            // Tags are added in the order -79 (param), -78 (cmdType as an int), -77 (an
            // always-empty block), 17 (card AID), and then optionally -76.
            apduItem = messageParser.createTag((byte) -79);
            apduItem.setValue(data);
            reqMessage.addTag(apduItem);

            apduItem = messageParser.createTag((byte) -78);
            apduItem.setIntValue(cmdType);
            reqMessage.addTag(apduItem);

            apduItem = messageParser.createTag((byte) -77);
            apduItem.setValue(extraData);
            reqMessage.addTag(apduItem);

            apduItem = messageParser.createTag((byte) 17);
            apduItem.setValue(cardAid);
            reqMessage.addTag(apduItem);

            // The kek tag is sent only when a non-empty key is supplied; null and empty arrays are
            // both omitted.
            if ((kek != null) && (kek.length > 0)) {
                apduItem = messageParser.createTag((byte) -76);
                apduItem.setValue(kek);
                reqMessage.addTag(apduItem);
            }

            scriptData = reqMessage.toBytes();
        } catch (FMCommunicationMessageException messageException) {
            if (logger != null)
                logger.error(tag, StatusText.decode(3, "") + ExceptionFormatter.format(messageException));
            session.failWith(MessageText.decode(3, ""), BusinessException.ErrorMessage.local_message_message_handle_exception, true);
        }

        // The first round trip carries the full script request; later rounds in the loop send only
        // 9001 result messages to the same URL.
        byte[] respData = session.transmit(scriptData, cardNo, true, url);
        if ((respData == null) || (respData.length < 1)) {
            if (logger != null)
                logger.error(tag, ByteUtils.decode("", 2, 15));
            session.failWith(ErrorText.decode("", 4, 15), BusinessException.ErrorMessage.local_communication_no_response, true);
        }
        // The status is taken from the first two bytes. A one-byte reply is zero-padded by
        // Arrays.copyOf, so {0x61} becomes {0x61, 0x00} and cannot match a two-byte status that
        // ends in a nonzero byte.
        byte[] retCode = Arrays.copyOf(respData, 2);
        ApduResponse apduResp = null;
        int nextCmdType = 0;
        CommandMessage nextReqMessage = null;
        boolean replaceData = false;
        // Keep executing server-sent APDUs while the server answers with the continue status
        while (Arrays.equals(ByteConstants.FrameBytesAlt.tableTwo, retCode)) {
            if (cancelRequested) {
                if (logger != null)
                    logger.info(tag, StatusText.decode(5, ""));
                session.failWith(NoticeText.decode("", 3), BusinessException.ErrorMessage.local_business_cancel, true);
            }
            ApduRequest apduItem2 = new ApduRequest();
            apduItem = null;
            TlvNode apduInfo = null;
            try {
                // Each continue reply is parsed for a command block (-96), a response block (-95),
                // an extension tag (-90) and a status tag (-89).
                CommandMessage respMessage = messageParser.parseMessage(respData);
                apduItem = respMessage.getTag(-96);
                apduInfo = respMessage.getTag(-95);
                TlvNode extItem = respMessage.getTag(-90);
                TlvNode statusItem = respMessage.getTag(-89);
                if (statusItem != null)
                    nextCmdType = (0xFF & (statusItem.getBytes()[0]));
                // A fresh 9001 message is built every round, echoing the server's -90 and -89 tags
                // back; the APDU result is appended later, once execution succeeds.
                nextReqMessage = messageParser.createMessage(9001);
                nextReqMessage.addTag(extItem);
                nextReqMessage.addTag(statusItem);
            } catch (FMCommunicationMessageException messageException) {
                if (logger != null)
                    logger.error(ExceptionFormatter.decode("", 1, 28), cardNo + ByteCodec.decode("", 2) + ExceptionFormatter.format(messageException));
                session.failWith(PromptText.decode(5, 75, ""), BusinessException.ErrorMessage.local_message_command_data_invaild, true);
            }
            // If the reply has neither block, replaceData keeps its previous round's value and a
            // null item is handed to load.
            if (apduItem != null) {
                replaceData = false;
            }
            // A response block takes precedence over a command block
            if (apduInfo != null) {
                replaceData = true;
                apduItem = apduInfo;
            }
            try {
                // Both parse failures (message and script) are reported under the same
                // invalid-response error code, with different log texts.
                apduItem2.load(apduItem);
            } catch (FMCommunicationMessageException exception2) {
                if (logger != null)
                    logger.error(tag, ExceptionFormatter.decode("", 6, 107) + ExceptionFormatter.format(exception2));
                session.failWith(ByteCodec.decode("", 2), BusinessException.ErrorMessage.local_communication_invalid_response, true);
            } catch (FMScriptHandleException exception3) {
                if (logger != null)
                    logger.error(tag, PromptText.decode(2, 17, "") + ExceptionFormatter.format(exception3));
                session.failWith(PromptText.decode(1, 80, ""), BusinessException.ErrorMessage.local_communication_invalid_response, true);
            }
            try {
                // Runs the loaded APDUs through the session's channel pool. A STOPED script
                // exception is mapped to the cancel error, and every other type is mapped to the
                // APDU execution error.
                apduResp = session.getChannelPool().execute(apduItem2);
            } catch (FMScriptHandleException exception4) {
                if (logger != null)
                    logger.error(tag, PromptText.decode(4, 33, "") + ExceptionFormatter.format(exception4));
                if (FMScriptHandleException.ScriptHandleExceptionType.STOPED == exception4.getType()) {
                    session.failWith(PromptText.decode(4, 107, ""), BusinessException.ErrorMessage.local_business_cancel, true);
                } else {
                    session.failWith(ErrorText.decode("", 206, 100), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
                }
            }
            // An empty result (zero count) is treated the same as a failed execution.
            if ((apduResp == null) || (apduResp.getCount() < 1)) {
                if (logger != null)
                    logger.error(tag, StatusText.decode(3, ""));
                session.failWith(MessageText.decode(116, ""), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
            }

            if (stage == stateIdle) {
                // Progress codes for which EnumIssueProcess.instance yields null are silently
                // skipped; known codes are logged and passed to the listener.
                EnumIssueProcess issueProcess = EnumIssueProcess.instance(nextCmdType);
                if ((listener != null) && (issueProcess != null)) {
                    if (logger != null)
                        logger.info(tag, ExceptionFormatter.decode("", 166, 47) + nextCmdType);
                    listener.onIssueProcess(issueProcess);
                }
            }
            byte[] reqData = null;
            try {
                // Returns the response data when the server sent a -95 block and the command data
                // when it sent a -96 block, matching the block type that was executed.
                nextReqMessage.addTag(replaceData ? apduResp.getResponseData() : apduResp.getCommandData());
                reqData = nextReqMessage.toBytes();
            } catch (FMCommunicationMessageException exception5) {
                if (logger != null)
                    logger.error(tag, ByteUtils.decode("", 2, 32) + ExceptionFormatter.format(exception5));
                session.failWith(MessageText.decode(5, ""), BusinessException.ErrorMessage.local_message_message_handle_exception, true);
            }
            if (logger != null)
                logger.info(tag, MessageText.decode(176, "") + ByteUtils.toHex(reqData));
            if (logger != null)
                logger.info(tag, ByteUtils.decode("", 122, 123));
            // The new reply replaces respData, and retCode is recomputed from it, so the while
            // condition decides whether another round follows.
            respData = session.transmit(reqData, cardNo, true, url);
            if ((respData == null) || (respData.length < 1)) {
                session.failWith(ErrorText.decode("", 4, 15), BusinessException.ErrorMessage.local_communication_no_response, true);
            }
            retCode = Arrays.copyOf(respData, 2);
        }
        // The final reply is stored before the handler is released, so response is set even when
        // the status turns out to be a failure.
        response = respData;
        session.releaseApdu(true);
        if (Arrays.equals(ByteConstants.FrameBytesAlt.tableOne, retCode)) {
            return true;
        }
        // A reply of status bytes only carries no detail, so its hex text becomes the error code;
        // for example, two bytes give a four-character hex string passed to ErrorMessage.instance.
        if (respData.length <= 2) {
            if (logger != null)
                logger.error(tag, cardNo + NoticeText.decode("", 4) + ByteUtils.toHex(respData));
            session.failWith(cardNo + ErrorText.decode("", 4, 95), BusinessException.ErrorMessage.instance(ByteUtils.toHex(respData)), false);
        } else {
            try {
                // Skips the two status bytes and parses the rest as an 8812 message; a -76 tag
                // there is kept in response and logged as text.
                CommandMessage respMessage = messageParser.parseMessage(8812, Arrays.copyOfRange(respData, 2, respData.length));
                TlvNode resultItem = respMessage.getTag(-76);
                if (resultItem != null) {
                    response = resultItem.getBytes();
                    if (logger != null)
                        logger.error(tag, cardNo + ByteCodec.decode("", 5) + new String(response));
                }
            } catch (FMCommunicationMessageException exception) {
                if (logger != null)
                    logger.error(tag, cardNo + StatusText.decode(3, "") + ExceptionFormatter.format(exception));
                session.failWith(cardNo + NoticeText.decode("", 3),
                        BusinessException.ErrorMessage.local_message_message_handle_exception, false);
            }
        }
        return false;
    }

    /**
     * Performs the same continue loop as runScript but for a request that is already encoded. The
     * caller supplies the builder and URL, and errTip labels logs and transmits. It returns the
     * last server reply whatever its status, so callers must check success themselves.
     */
    private final byte[] exchangeApdus(byte[] param, String errTip, MessageBuilder messageParser, String url) throws BusinessException {
        cancelRequested = false;
        byte[] respData = null;
        if (session == null) {
            if (logger != null)
                logger.error(tag, errTip + StatusText.decode(1, ""));
            throw new BusinessException(errTip + ByteCodec.decode("", 2),
                    BusinessException.ErrorMessage.local_business_init_fail);
        }

        // Unlike runScript, no builder or URL checks happen here; the callers do them before
        // calling.
        session.checkSignIn(errTip, url);
        ApduHandler apduPatcher = session.getApduHandler();
        if (apduPatcher == null) {
            if (logger != null)
                logger.warn(tag, FM_Exception.insert(6, 86, ""));
            session.failWith(StatusText.decode(3, ""),
                    BusinessException.ErrorMessage.local_business_apdu_handler_null, false);
        }

        if (apduPatcher.d()) {
            if (logger != null) logger.warn(tag, ByteCodec.decode("", 4));
            session.failWith(NoticeText.decode("",
                    4), BusinessException.ErrorMessage.local_business_apdu_handler_busying, false);
        } else {
            apduPatcher.b();
        }


        // Transmits param unchanged as the first request; the caller has already encoded it as a
        // complete message.
        respData = session.transmit(param, errTip, true, url);
        if ((respData == null) || (respData.length < 1)) {
            if (logger != null)
                logger.error(tag, StatusText.decode(252, ""));
            session.failWith(ByteCodec.decode("", 1), BusinessException.ErrorMessage.local_communication_no_response, true);
        }

        // As in runScript, a one-byte reply is zero-padded to two status bytes by Arrays.copyOf.
        byte[] retCode = Arrays.copyOf(respData, 2);
        ApduResponse apduResp = null;
        int nextCmdType = 0;
        CommandMessage reqMessage = null;
        boolean isApduResp = false;
        // Keep executing server-sent APDUs while the server answers with the continue status
        while (Arrays.equals(ByteConstants.FrameBytesAlt.tableTwo, retCode)) {
            if (cancelRequested) {
                session.failWith(ExceptionFormatter.decode("", 6, 29), BusinessException.ErrorMessage.local_business_cancel, true);
            }
            ApduRequest apduReq = new ApduRequest();
            TlvNode apduItem = null;
            TlvNode apduData = null;
            try {
                CommandMessage respMessage = messageParser.parseMessage(respData);

                apduItem = respMessage.getTag(-96);
                apduData = respMessage.getTag(-95);
                TlvNode extItem = respMessage.getTag(-90);

                TlvNode cmdTypeItem = respMessage.getTag(-89);
                if (cmdTypeItem != null)
                    nextCmdType = ByteCodec.toInt(new byte[]{cmdTypeItem.getBytes()[0]});
                reqMessage = messageParser.createMessage(9001);
                reqMessage.addTag(extItem);
                reqMessage.addTag(cmdTypeItem);
            } catch (FMCommunicationMessageException messageException) {
                if (logger != null)
                    logger.error(ByteCodec.decode("", 5), errTip + PromptText.decode(5, 117, "") + ExceptionFormatter.format(messageException));
                session.failWith(ExceptionFormatter.decode("", 2, 88), BusinessException.ErrorMessage.local_message_command_data_invaild, true);
            }

            // The same precedence rules apply as in runScript: a -95 block wins, and with neither
            // block isApduResp keeps its previous value.
            if (apduItem != null) {
                isApduResp = false;
            }
            // A response block takes precedence over a command block
            if (apduData != null) {
                isApduResp = true;
                apduItem = apduData;
            }
            try {
                apduReq.load(apduItem);
            } catch (FMCommunicationMessageException apduErr) {
                if (logger != null)
                    logger.error(tag, NoticeText.decode("", 196) + ExceptionFormatter.format(apduErr));
                session.failWith(StatusText.decode(274, ""), BusinessException.ErrorMessage.local_communication_invalid_response, true);
            } catch (FMScriptHandleException exception2) {
                if (logger != null)
                    logger.error(tag, FM_Exception.insert(2, 22, "") + ExceptionFormatter.format(exception2));
                session.failWith(ByteUtils.decode("", 4, 63), BusinessException.ErrorMessage.local_communication_invalid_response, true);
            }
            try {
                apduResp = session.getChannelPool().execute(apduReq);
            } catch (FMScriptHandleException exception3) {
                if (logger != null)
                    logger.error(tag, FM_Exception.insert(5, 21, "") + ExceptionFormatter.format(exception3));
                if (FMScriptHandleException.ScriptHandleExceptionType.STOPED == exception3.getType()) {
                    session.failWith(PromptText.decode(5, 102, ""), BusinessException.ErrorMessage.local_business_cancel, true);
                } else {
                    session.failWith(NoticeText.decode("", 5),
                            BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
                }
            }
            if ((apduResp == null) || (apduResp.getCount() < 1)) {
                if (logger != null)
                    logger.error(tag, FM_Exception.insert(4, 98, ""));
                session.failWith(MessageText.decode(4, ""),
                        BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
            }

            // Progress is reported only while stage is stateIdle; this method never changes stage
            // itself.
            if (stage == stateIdle) {
                EnumIssueProcess issueProcess = EnumIssueProcess.instance(nextCmdType);
                if ((listener != null) && (issueProcess != null)) {
                    if (logger != null)
                        logger.info(tag, ExceptionFormatter.decode("", 4, 13) + nextCmdType);
                    listener.onIssueProcess(issueProcess);
                }
            }

            byte[] reqData = null;
            try {
                // Sends back response data after a -95 block and command data after a -96 block,
                // mirroring runScript.
                reqMessage.addTag(isApduResp ? apduResp.getResponseData() : apduResp.getCommandData());
                reqData = reqMessage.toBytes();
            } catch (FMCommunicationMessageException e2) {
                if (logger != null)
                    logger.error(tag, FM_Exception.insert(252, 47, ""));
                session.failWith(NoticeText.decode("", 160), BusinessException.ErrorMessage.local_message_message_handle_exception, true);
            }
            if (logger != null)
                logger.info(tag, ExceptionFormatter.decode("", 104, 1) + ByteUtils.toHex(reqData));
            if (logger != null) logger.info(tag, ByteCodec.decode("", 300));

            respData = session.transmit(reqData, errTip, true, url);
            if ((respData == null) || (respData.length < 1)) {
                session.failWith(ByteCodec.decode("", 1), BusinessException.ErrorMessage.local_communication_no_response, true);
            }
            retCode = Arrays.copyOf(respData, 2);
        }
        // The handler is released whatever the final status is, and the raw reply, status bytes
        // included, is returned.
        session.releaseApdu(true);
        return respData;
    }

    /**
     * Builds an 8842 app-management request for deletion, runs it through exchangeApdus, and
     * extracts a value from the result TLV on success. Several outcomes, including a status-only
     * success and a failure that carries a -76 tag, return an IssueResult with no value set.
     */
    @Override
    public IssueResult deleteApp(byte[] aid, EnumCardAppType cardType, byte[] param, String cardNo) throws BusinessException {
        String errTip = StatusText.decode(5, "");
        if (logger == null) {
            logger = LoggerFactory.getInstance().getLogger();
        }
        if (logger != null) logger.debug(tag, ByteCodec.decode("", 4));
        // Created up front so every non-throwing exit path returns an object, even when nothing is
        // set on it.
        IssueResult issueResult = new IssueResult();
        if (session == null) {
            if (logger != null) logger.error(tag, errTip + StatusText.decode(3, ""));
            throw new BusinessException(errTip +
                    ExceptionFormatter.decode("", 5, 104), BusinessException.ErrorMessage.local_business_init_fail);
        }

        MessageBuilder messageParser = session.getMessageParser();
        if (messageParser == null) {
            if (logger != null)
                logger.error(tag, errTip + ByteUtils.decode("", 208, 95));
            throw new BusinessException(errTip +
                    FM_Exception.insert(3, 85, ""), BusinessException.ErrorMessage.local_message_load_config_fail);
        }

        byte[] respData = null;
        CommandMessage reqMessage = messageParser.createMessage(8842);
        byte[] scriptData = null;
        try {
            // Optional fields are added only when present: aid (71) and cardNo (104) must be
            // non-empty, and cardType (14) must be non-null.
            if ((aid != null) && (aid.length > 0)) {
                TlvNode apduItem = messageParser.createTag((byte) 71);
                apduItem.setValue(aid);
                reqMessage.addTag(apduItem);
            }
            if (cardType != null) {
                TlvNode apduItem = messageParser.createTag((byte) 14);
                apduItem.setIntValue(cardType.getId());
                reqMessage.addTag(apduItem);
            }
            if ((cardNo != null) && (cardNo.length() > 0)) {
                TlvNode apduItem = messageParser.createTag((byte) 104);
                apduItem.setValue(cardNo);
                reqMessage.addTag(apduItem);
            }
            if ((param != null) && (param.length > 0)) {
                TlvNode apduItem = messageParser.createTag((byte) -79);
                apduItem.setValue(param);
                reqMessage.addTag(apduItem);
            }
            // The operation tag -69 carrying APP_DELETE is always added, so the server learns the
            // operation even when every optional field is absent.
            TlvNode apduItem = messageParser.createTag((byte) -69);
            apduItem.setIntValue(EnumAppManageOperateType.APP_DELETE.getId());
            reqMessage.addTag(apduItem);
            scriptData = reqMessage.toBytes();
        } catch (FMCommunicationMessageException messageException) {
            if (logger != null)
                logger.error(tag, errTip + ByteUtils.decode("", 5, 72) + ExceptionFormatter.format(messageException));
            session.failWith(errTip + StatusText.decode(1, ""),
                    BusinessException.ErrorMessage.local_message_message_handle_exception, false);
        }
        // The URL is looked up under the same key as the message type, but only after the request
        // has been encoded.
        String url = session.getConfigString(8842);
        if (url == null) {
            if (logger != null) logger.error(tag, ByteCodec.decode("", 2));
            throw new BusinessException(ByteCodec.decode("", 164), BusinessException.ErrorMessage.local_app_query_server_fail);
        }
        respData = exchangeApdus(scriptData, errTip, messageParser, url);
        boolean isSuccess = ByteUtils.isSuccess(respData);
        if (isSuccess) {
            // A success reply of exactly two status bytes has no payload, so the empty result is
            // returned.
            if (respData.length == 2) {
                if (logger != null)
                    logger.error(tag, StatusText.decode(4, ""));
                return issueResult;
            } else {
                try {
                    // On success the whole reply, status included, is passed to parseMessage,
                    // while the failure path below skips the first two bytes.
                    CommandMessage respMessage = messageParser.parseMessage(respData);
                    TlvNode resultItem = respMessage.getTag(-76);
                    if ((resultItem != null) && (resultItem.getBytes() != null) &&
                            (resultItem.getBytes().length > 0)) {
                        // The -76 value is split into TLV entries and scanned in order. Tag 15
                        // stores raw bytes, tag 40 stores an Integer from ByteUtils.toInt, and tag
                        // 95 stores a hex string. Each match calls setValue in list order.
                        List<TlvParser.TlvEntry> tlvSplitList = TlvParser.getInstance().parse(resultItem.getBytes(), 1);
                        if ((tlvSplitList != null) && (tlvSplitList.size() > 0)) {
                            for (TlvParser.TlvEntry tlvSplitItem : tlvSplitList) {
                                if (tlvSplitItem != null) {
                                    if (15 == tlvSplitItem.getTag()[0]) {
                                        issueResult.setValue(tlvSplitItem.getValue());
                                    }
                                    if (40 == tlvSplitItem.getTag()[0]) {
                                        issueResult.setValue(Integer.valueOf(ByteUtils.toInt(tlvSplitItem.getValue())));
                                    }
                                    if (95 == tlvSplitItem.getTag()[0]) {
                                        issueResult.setValue(ByteUtils.toHex(tlvSplitItem.getValue()));
                                    }
                                }
                            }
                            return issueResult;
                        } else
                            return issueResult;
                    } else
                        return issueResult;
                } catch (FMCommunicationMessageException messageException) {
                    if (logger != null)
                        logger.error(tag, errTip + NoticeText.decode("", 192) + ExceptionFormatter.format(messageException));
                    session.failWith(errTip + ByteUtils.decode("",
                            6, 19), BusinessException.ErrorMessage.local_message_message_handle_exception, false);
                }
            }
        } else {
            // Status-only failures use the hex status as the error code; longer replies are parsed
            // for a -76 message, which is only logged.
            if (respData.length <= 2) {
                if (logger != null)
                    logger.error(tag, errTip + NoticeText.decode("", 5) + ByteUtils.toHex(respData));
                session.failWith(errTip + PromptText.decode(1, 12, ""), BusinessException.ErrorMessage.instance(ByteUtils.toHex(respData)), false);
            } else {
                try {
                    CommandMessage respMessage = messageParser.parseMessage(8812, Arrays.copyOfRange(respData, 2, respData.length));
                    TlvNode resultItem = respMessage.getTag(-76);
                    if (resultItem != null && logger != null)
                        logger.error(tag, errTip + StatusText.decode(3, "") + resultItem.getString());
                } catch (FMCommunicationMessageException messageException) {
                    if (logger != null)
                        logger.error(tag, errTip + FM_Exception.insert(3, 120, "") + ExceptionFormatter.format(messageException));
                    session.failWith(errTip + StatusText.decode(276, ""),
                            BusinessException.ErrorMessage.local_message_message_handle_exception, false);
                }
            }
        }
        if (logger != null) logger.debug(tag, ErrorText.decode("", 4, 64));
        return issueResult;
    }

    /**
     * Sends application data under message type 8852 with the stored user token; true is returned
     * only when exchangeApdus ends with a status that ByteUtils.isSuccess accepts.
     */
    @Override
    public boolean sendAppData(String pn, byte[] param, String cardNo, byte[] logicCardNo) throws BusinessException {
        String errTip = ByteUtils.decode("", 112, 106);
        if (session == null) {
            if (logger != null)
                logger.error(tag, errTip + PromptText.decode(24, 114, ""));
            throw new BusinessException(errTip + MessageText.decode(5, ""), BusinessException.ErrorMessage.local_business_init_fail);
        }

        MessageBuilder messageParser = session.getMessageParser();
        if (messageParser == null) {
            if (logger != null) logger.error(tag, errTip + PromptText.decode(3, 20, ""));
            throw new BusinessException(errTip +
                    MessageText.decode(232, ""), BusinessException.ErrorMessage.local_message_load_config_fail);
        }

        String userToken;
        // A missing config and a missing token both end in the same para_error exception, so no
        // request is built without a token.
        AppConfig appConfig = session.loadConfig();
        if (appConfig != null) {
            userToken = appConfig.getUserToken();
        } else {
            if (logger != null) logger.error(tag, errTip + MessageText.decode(2, ""));
            userToken = null;
        }
        if (userToken == null) {
            if (logger != null)
                logger.error(tag, errTip + ErrorText.decode("", 286, 2));
            throw new BusinessException(errTip + PromptText.decode(2, 107, ""), BusinessException.ErrorMessage.local_business_para_error);
        }

        byte[] respData = null;
        CommandMessage reqMessage = messageParser.createMessage(8852);
        byte[] scriptData = null;
        try {
            // The token tag -119 is always first. pn (79) is added whenever it is non-null, even
            // if empty, while cardNo (104), param (-79) and logicCardNo (71) must be non-empty.
            TlvNode apduItem = messageParser.createTag((byte) -119);
            apduItem.setValue(userToken);
            reqMessage.addTag(apduItem);
            if (pn != null) {
                apduItem = messageParser.createTag((byte) 79);
                apduItem.setValue(pn);
                reqMessage.addTag(apduItem);
            }
            if ((cardNo != null) && (cardNo.length() > 0)) {
                apduItem = messageParser.createTag((byte) 104);
                apduItem.setValue(cardNo);
                reqMessage.addTag(apduItem);
            }
            if ((param != null) && (param.length > 0)) {
                apduItem = messageParser.createTag((byte) -79);
                apduItem.setValue(param);
                reqMessage.addTag(apduItem);
            }
            if ((logicCardNo != null) && (logicCardNo.length > 0)) {
                apduItem = messageParser.createTag((byte) 71);
                apduItem.setValue(logicCardNo);
                reqMessage.addTag(apduItem);
            }
            scriptData = reqMessage.toBytes();
        } catch (FMCommunicationMessageException messageException) {
            if (logger != null)
                logger.error(tag, errTip + FM_Exception.insert(6, 42, "") + ExceptionFormatter.format(messageException));
            session.failWith(errTip + NoticeText.decode("", 5), BusinessException.ErrorMessage.local_message_message_handle_exception, false);
        }

        String url = session.getConfigString(8852);
        if (url == null) {
            if (logger != null) logger.error(tag, errTip + MessageText.decode(4, ""));
            throw new BusinessException(errTip + ByteUtils.decode("", 5, 103), BusinessException.ErrorMessage.local_app_query_server_fail);
        }
        respData = exchangeApdus(scriptData, errTip, messageParser, url);
        boolean isSuccess = ByteUtils.isSuccess(respData);
        if (isSuccess) {
            if (logger != null) logger.info(tag, ByteCodec.decode("", 2));
            return true;
        } else {
            // As in deleteApp, a status-only failure reply becomes the error code via its hex
            // text; a longer one has its -76 text logged.
            if (respData.length <= 2) {
                if (logger != null)
                    logger.error(tag, errTip + ByteCodec.decode("", 2) + ByteUtils.toHex(respData));
                session.failWith(errTip + ErrorText.decode("", 4, 23), BusinessException.ErrorMessage.instance(ByteUtils.toHex(respData)), false);
            } else {
                try {
                    CommandMessage respMessage = messageParser.parseMessage(8812, Arrays.copyOfRange(respData, 2, respData.length));
                    TlvNode msgItem = respMessage.getTag(-76);
                    if (msgItem != null && logger != null)
                        logger.error(tag, errTip + FM_Exception.insert(3, 11, "") + msgItem.getString());
                } catch (FMCommunicationMessageException messageException) {
                    if (logger != null)
                        logger.error(tag, errTip + ErrorText.decode("", 268, 110) + ExceptionFormatter.format(messageException));
                    session.failWith(errTip + MessageText.decode(4, ""),
                            BusinessException.ErrorMessage.local_message_message_handle_exception, false);
                }
            }
        }
        return false;
    }

    /**
     * Resets stage so progress callbacks fire, then delegates with the arguments reordered for
     * runScript. A decoded label stands in for cardNo in error texts and transport calls.
     */
    @Override
    public boolean executeScript(byte[] cardAid, int cmdType, byte[] param, byte[] kek) throws BusinessException {
        if (logger == null) logger = LoggerFactory.getInstance().getLogger();
        stage = stateIdle;
        return runScript(cmdType, cardAid, param, kek, ErrorText.decode("", 5, 51));
    }
}
