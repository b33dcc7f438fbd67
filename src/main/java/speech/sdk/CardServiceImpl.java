/*
 * Serves card requests in two ways: as server exchanges built from TLV messages and sent through
 * the shared SessionManager, and as on-card reads handed to a per-application CardAppApi that is
 * bound to the session's ApduHandler. The server calls follow one order: check the session and its
 * MessageFactory, look up the config string for the message code, register it with setListener,
 * build and transmit the message, compare the first two reply bytes with
 * FrameBytes.Server.RET_SUCCESS, parse the rest, then call releaseApdu. The two script methods
 * loop instead. While the server answers RET_NEED_MORE_DATA they run each card command it sends
 * back and report the card's answer in message 9001. Besides the session, the fields hold a lazily
 * created logger, the log tag and the account name stored by queryAccountInfo.
 */
package speech.sdk;

import cn.com.fmsh.FM_Exception;
import cn.com.fmsh.communication.message.exception.FMCommunicationMessageException;
import cn.com.fmsh.script.ApduHandler;
import cn.com.fmsh.script.exception.FMScriptHandleException;
import cn.com.fmsh.tsm.business.bean.BusinessOrder;
import cn.com.fmsh.tsm.business.bean.CardAppRecord;
import cn.com.fmsh.tsm.business.bean.UserInfo;
import cn.com.fmsh.tsm.business.enums.EnumBusinessOrderType;
import cn.com.fmsh.tsm.business.enums.EnumCardAppType;
import cn.com.fmsh.tsm.business.enums.EnumCardIoType;
import cn.com.fmsh.tsm.business.enums.EnumOrderStatus;
import cn.com.fmsh.tsm.business.enums.EnumOrderType;
import cn.com.fmsh.tsm.business.exception.BusinessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Instance state is read and written without synchronization. The session's single ApduHandler is
 * shared by every card-facing method, and each method binds it for the duration of one call.
 */
public class CardServiceImpl implements CardService {

    /**
     * Set in the constructor. Every public method asks SdkLoggerFactory again if it is still null.
     * Logging happens only while it is non-null, so a factory that returns null turns logging off
     * without making any call fail.
     */
    SdkLogger logger = null;

    /**
     * Written only by queryAccountInfo, which stores the account name when the server answers with
     * exactly the two success bytes.
     */
    private String userName;

    /**
     * The fully qualified class name, passed as the tag argument of every log call in this class.
     */
    private final String tag = CardServiceImpl.class.getName();

    /**
     * The server methods test it and throw local_business_init_fail when it is null. The card-app
     * readers (queryCardAppVersion, getCardBalance, getCardAppInfo, readCardData,
     * queryCardAppRecords) call getApduHandler on it without that test, so they need a non-null
     * session.
     */
    private SessionManager session;

    /**
     * Stores the session as given, with no null check. A null session only surfaces later, when a
     * method that tests it throws local_business_init_fail.
     */
    public CardServiceImpl(SessionManager session) {
        this.session = session;
        logger = SdkLoggerFactory.getInstance().createLogger();
    }

    /**
     * Returns 0 when session.signOut accepts the config string for message code 1022. Otherwise it
     * logs a warning, calls session.disconnect with the same string and returns -1. A missing
     * session or a missing config string throws BusinessException instead of returning a code.
     */
    @Override
    public int checkStatus() throws BusinessException {
        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, PhraseDecoder.decode("", 98));
        if (session == null) {
            if (logger != null) logger.warn(tag, TextDecoder.decode(152, ""));
            throw new BusinessException(LabelDecoder.decode(4, ""), BusinessException.ErrorMessage.local_business_init_fail);
        }

        // Calls a() on the APDU handler before anything else when a handler is set. A missing
        // handler is not treated as an error here.
        if (session.getApduHandler() != null) session.getApduHandler().a();

        String configStr;
        // Code 1022 is the same config lookup that queryAccountInfo uses for its request.
        configStr = session.getConfigString(1022);

        if (configStr == null) {
            if (logger != null) logger.warn(tag, TextDecoder.decode(4, ""));
            throw new BusinessException(ExceptionFormatter.decode("", 4, 54), BusinessException.ErrorMessage.local_app_query_server_fail);
        }

        boolean isOut = session.signOut(configStr);
        if (isOut) {
            return 0;
        } else {
            if (logger != null) {
                logger.warn(tag, FM_Exception.insert(3, 95, ""));
            }
            // disconnect gets the same config string that signOut rejected, and the -1 result is
            // returned after it.
            session.disconnect(configStr);
            return -1;
        }
    }

    /**
     * Sends message 1002 with the user's details and the device key. Returns 0 on server success,
     * or the server's two-byte result code converted by ByteCodec.toRetCode. All argument checks
     * run before any session work, so invalid input fails with local_business_para_error even when
     * no session exists.
     */
    @Override
    public int login(UserInfo user) throws BusinessException {
        // Prefix that is prepended to the messages about a missing config and passed to
        // setListener.
        String logPrefix = StringDecoder.decode("", 3, 115);
        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, ByteCodec.decode("", 2));
        if (user == null) {
            throw new BusinessException(LabelDecoder.decode(5, ""), BusinessException.ErrorMessage.local_business_para_error);
        }
        // User name and password must each have at least one character. A null or empty value
        // fails before the length limit below is checked.
        if (user.getUserName() == null || user.getUserName().length() < 1) {
            if (logger != null) logger.warn(tag, CaptionDecoder.decode(4, 92, ""));
            throw new BusinessException(ByteCodec.decode("", 1), BusinessException.ErrorMessage.local_business_para_error);
        }

        if (user.getPassword() == null || user.getPassword().length() < 1) {
            if (logger != null) logger.warn(tag, ExceptionFormatter.decode("", 4, 53));
            throw new BusinessException(CaptionDecoder.decode(272, 123, ""), BusinessException.ErrorMessage.local_business_para_error);
        }
        // The password may have at most 32 characters. A 32-character password passes, and a
        // 33-character one fails with local_business_para_error.
        if (user.getPassword().length() > 32) {
            throw new BusinessException(LabelDecoder.decode(334, ""), BusinessException.ErrorMessage.local_business_para_error);
        }

        if (session == null) {
            if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
            if (logger != null) logger.warn(tag, CaptionDecoder.decode(5, 105, ""));
            throw new BusinessException(FM_Exception.insert(68, 25, ""), BusinessException.ErrorMessage.local_business_init_fail);
        }
        // The device key comes from the loaded AppConfig. A missing AppConfig is only logged, but
        // the key then stays null, so the call still ends at the key check with
        // local_business_para_error.
        AppConfig appConfigInfo = session.loadConfig();
        String key = null;
        if (appConfigInfo != null) {
            key = appConfigInfo.getDeviceKey();
        } else {
            if (logger != null) logger.warn(tag, ExceptionFormatter.decode("", 2, 108));
        }

        if (key == null) {
            if (logger != null) logger.warn(tag, LabelDecoder.decode(172, ""));
            throw new BusinessException(TextDecoder.decode(3, ""), BusinessException.ErrorMessage.local_business_para_error);
        }

        MessageFactory msgParser = session.getMessageFactory();
        // Without a MessageFactory the call fails with local_message_load_config_fail, before the
        // config string is looked up.
        if (msgParser == null) {
            if (logger != null) logger.warn(tag, TextDecoder.decode(278, ""));
            throw new BusinessException(CaptionDecoder.decode(6, 81, ""), BusinessException.ErrorMessage.local_message_load_config_fail);
        }
        String configStr;
        // The config string for code 1002 is used both for setListener and for transmit, so both
        // calls see the same value.
        configStr = session.getConfigString(1002);
        if (configStr == null) {
            if (logger != null) logger.warn(tag, logPrefix + ByteCodec.decode("", 298));
            throw new BusinessException(logPrefix + FM_Exception.insert(194, 17, ""), BusinessException.ErrorMessage.local_app_query_server_fail);
        }

        // setListener is called before the message is built and transmitted, as in every server
        // call in this class.
        session.setListener(logPrefix, configStr);
        byte[] data = null;
        Message loginMsg = msgParser.createMessage(1002);
        try {

            // Tags 1 to 3 (user type, name, password) are always added. Tags 4 to 8 depend on the
            // optional fields, and the device key goes last.
            TlvNode tlvType = msgParser.createTlv((byte) 1);
            tlvType.setIntValue(user.getUserType());
            loginMsg.addTlv(tlvType);

            TlvNode tlvName = msgParser.createTlv((byte) 2);
            tlvName.setValue(user.getUserName());
            loginMsg.addTlv(tlvName);

            TlvNode tlvPsw = msgParser.createTlv((byte) 3);
            tlvPsw.setValue(user.getPassword());
            loginMsg.addTlv(tlvPsw);

            // Optional text fields are sent only when longer than one character. A one-character
            // mail, phone, real name or certificate number is therefore dropped, just like a null
            // or empty one.
            if (user.getMail() != null && user.getMail().length() > 1) {
                TlvNode tlvMail = msgParser.createTlv((byte) 4);
                tlvMail.setValue(user.getMail());
                loginMsg.addTlv(tlvMail);
            }

            if (user.getPhone() != null && user.getPhone().length() > 1) {
                TlvNode tlvPhone = msgParser.createTlv((byte) 5);
                tlvPhone.setValue(user.getPhone());
                loginMsg.addTlv(tlvPhone);
            }

            if (user.getRealName() != null && user.getRealName().length() > 1) {
                TlvNode tlvRealName = msgParser.createTlv((byte) 6);
                tlvRealName.setValue(user.getRealName());
                loginMsg.addTlv(tlvRealName);
            }

            // A certificate type of -1 means absent. Any other value, including 0, is sent as an
            // int under tag 7.
            if (user.getCertType() != -1) {
                TlvNode tlvCertType = msgParser.createTlv((byte) 7);
                tlvCertType.setIntValue(user.getCertType());
                loginMsg.addTlv(tlvCertType);
            }
            if (user.getCertNo() != null && user.getCertNo().length() > 1) {
                TlvNode tlvCertNo = msgParser.createTlv((byte) 8);
                tlvCertNo.setValue(user.getCertNo());
                loginMsg.addTlv(tlvCertNo);
            }

            // Tag (byte) -119 carries the device key as text. queryAccountInfo sends its key under
            // the same tag.
            TlvNode tlvPcKey = msgParser.createTlv((byte) -119);
            tlvPcKey.setValue(key);
            loginMsg.addTlv(tlvPcKey);

            // If build or any addTlv throws, data stays null and failWith is called with
            // local_message_message_handle_exception.
            data = loginMsg.build();

        } catch (FMCommunicationMessageException e) {
            if (logger != null)
                logger.warn(tag, LabelDecoder.decode(3, "") + ExceptionFormatter.format(e));
            session.failWith(ByteUtils.decode("", 5, 123), BusinessException.ErrorMessage.local_message_message_handle_exception, false);
        }
        // transmit takes the serialized request, a log label, false for a plain server exchange
        // and the config string. The script methods pass true instead.
        byte[] responseData = session.transmit(data, ByteUtils.decode("", 92, 111), false, configStr);

        // the first two bytes of every server response carry the result code
        byte[] retCodeBytes = Arrays.copyOf(responseData, 2);

        // releaseApdu(false) runs before the result code is compared, so it happens on both the
        // success and the failure path.
        session.releaseApdu(false);

        // A failure code is returned to the caller as an int rather than passed to failWith, so
        // login reports server rejections without throwing.
        if (!Arrays.equals(FrameBytes.Server.RET_SUCCESS, retCodeBytes)) {
            if (logger != null)
                logger.error(tag, TextDecoder.decode(3, "") + ByteUtils.toHex(responseData));
            return ByteCodec.toRetCode(retCodeBytes);
        }
        return 0;
    }

    /**
     * Reads the application version straight from the card. CardAppHandlerFactory supplies a
     * CardAppApi for appType, which is bound to the session's ApduHandler and asked for
     * getVersion. When the factory has no handler for appType, the method logs a warning and
     * returns null without touching the card.
     */
    @Override
    public String queryCardAppVersion(EnumCardAppType appType) throws BusinessException {
        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, FM_Exception.insert(4, 43, ""));
        CardAppApi app = null;
        app = CardAppHandlerFactory.getInstance().createHandler(appType);
        if (app == null) {
            if (logger != null) logger.warn(tag, TextDecoder.decode(224, ""));
            return null;
        }
        // The handler checks run in a fixed order. A null handler is reported first. If d()
        // returns true, the call reports local_business_apdu_handler_busying. Only when d() is
        // false is b() called, and a false result reports local_message_apdu_execute_exception
        // with true as the last failWith argument.
        ApduHandler apduHandler = session.getApduHandler();
        if (apduHandler == null) {
            if (logger != null) logger.error(tag, ByteCodec.decode("", 306));
            session.failWith(ExceptionFormatter.decode("", 4, 115), BusinessException.ErrorMessage.local_business_apdu_handler_null, false);
        }
        if (apduHandler.d()) {
            if (logger != null) logger.error(tag, CaptionDecoder.decode(202, 83, ""));
            session.failWith(TextDecoder.decode(6, ""), BusinessException.ErrorMessage.local_business_apdu_handler_busying, false);
        } else {
            if (!apduHandler.b()) {
                if (logger != null) logger.error(tag, ByteCodec.decode("", 5));
                session.failWith(CaptionDecoder.decode(5, 51, ""), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);

            }
        }
        // The CardAppApi is bound to the handler only after all three checks.
        app.setHandler(apduHandler);
        try {
            // A BusinessException from getVersion is logged and replaced by a failWith call with
            // local_message_apdu_execute_exception, so the original exception is not passed on.
            return app.getVersion();
        } catch (BusinessException e) {
            if (logger != null) logger.error(tag, ExceptionFormatter.decode("", 3, 108));
            session.failWith(ByteCodec.decode("", 5), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);

        } finally {
            // a() runs in finally, so it follows every outcome of getVersion: a value, a
            // BusinessException or any other exception.
            apduHandler.a();
        }
        return null;
    }

    /**
     * Returns one page of business orders. A null appType or orderType, or a null or empty status
     * list or extraData, leaves the matching TLV out of the request built by fetchBusinessOrders.
     * The returned page is a List.subList view of the fetched list, not a copy.
     */
    @Override
    public List<BusinessOrder> queryBusinessOrders(int offset, int sum, EnumCardAppType appType,
                                                   EnumBusinessOrderType orderType, List<EnumOrderStatus> status, byte[] extraData)
            throws BusinessException {
        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, ByteUtils.decode("", 3, 11));

        // Prefix for the config-related messages and for setListener.
        String logPrefix = LabelDecoder.decode(4, "");

        if (session == null) {
            if (logger != null) logger.warn(tag, TextDecoder.decode(92, ""));
            throw new BusinessException(ExceptionFormatter.decode("", 4, 93), BusinessException.ErrorMessage.local_business_init_fail);
        }
        MessageFactory msgTool = session.getMessageFactory();
        if (msgTool == null) {
            if (logger != null) logger.warn(tag, ExceptionFormatter.decode("", 3, 45));
            throw new BusinessException(LabelDecoder.decode(262, ""), BusinessException.ErrorMessage.local_message_load_config_fail);
        }
        String configStr;
        // Code 1134 selects both the config string and the request message built in
        // fetchBusinessOrders.
        configStr = session.getConfigString(1134);

        if (configStr == null) {
            if (logger != null) logger.warn(tag, logPrefix + TextDecoder.decode(4, ""));
            throw new BusinessException(logPrefix + LabelDecoder.decode(2, ""), BusinessException.ErrorMessage.local_app_query_server_fail);
        }

        session.setListener(logPrefix, configStr);
        // Example: offset 10 and sum 5 ask for 15 records. If the server returns 12, the page is
        // subList(10, 12), two orders. If it returns 8, Math.min gives subList(8, 8), an empty
        // page. offset + sum is int addition, so values near Integer.MAX_VALUE wrap to a negative
        // count, and a negative offset makes subList throw IndexOutOfBoundsException.
        List<BusinessOrder> orders = fetchBusinessOrders(status, offset + sum, appType, orderType, msgTool, extraData, configStr);
        // releaseApdu(false) is reached only when fetchBusinessOrders returns normally.
        session.releaseApdu(false);
        // The server is asked for the first offset + sum records; the page is what follows offset.
        return orders.subList(Math.min(offset, orders.size()), orders.size());
    }

    /**
     * Builds and sends request 1134, checks the result code, and turns each child of tag 27 in the
     * reply into a BusinessOrder. The reply body is parsed with message code 1132, not 1134. A
     * missing tag 27, or one with no children, yields an empty list. Children that are null, or
     * that BusinessOrder.fromTag maps to null, are skipped, so the list can hold fewer than
     * recordNumber orders.
     */
    private final List<BusinessOrder> fetchBusinessOrders(List<EnumOrderStatus> status, int recordNumber, EnumCardAppType appType,
                                                          EnumBusinessOrderType orderType, MessageFactory msgTool, byte[] extraData,
                                                          String configStr) throws BusinessException {
        byte[] data = null;
        try {
            Message message = msgTool.createMessage(1134);
            if (status != null && status.size() > 0) {

                // One byte per status entry, holding the low eight bits of its id. A null entry
                // leaves a 0 byte in its place, so the array length equals status.size(). For
                // statuses with ids 3, null and 5 the value is {3, 0, 5}.
                byte[] bStatusValues = new byte[status.size()];
                for (int i = 0; i < status.size(); ++i) {
                    EnumOrderStatus s = status.get(i);
                    if (s != null) {
                        bStatusValues[i] = (byte) s.getId();
                    }
                }
                TlvNode statusTlv = msgTool.createTlv((byte) 92);
                statusTlv.setValue(bStatusValues);
                message.addTlv(statusTlv);
            }

            // Tag 38 carries recordNumber, the total count requested with the offset included.
            TlvNode lengthTlv = msgTool.createTlv((byte) 38);
            lengthTlv.setIntValue(recordNumber);
            message.addTlv(lengthTlv);

            // Tag 14 carries the application type id only when appType is non-null. Without it the
            // request has no application filter.
            if (appType != null) {
                TlvNode typeTlv = msgTool.createTlv((byte) 14);
                typeTlv.setIntValue(appType.getId());
                message.addTlv(typeTlv);

            }

            // Tag 101 is always EnumOrderType.BUSINESS here. fetchMainOrder sends
            // EnumOrderType.MAIN in the same tag.
            TlvNode consumeTypeTlv = msgTool.createTlv((byte) 101);
            consumeTypeTlv.setIntValue(EnumOrderType.BUSINESS.getId());
            message.addTlv(consumeTypeTlv);

            if (orderType != null) {
                TlvNode businessTypeTlv = msgTool.createTlv((byte) 72);
                businessTypeTlv.setIntValue(orderType.getId());
                message.addTlv(businessTypeTlv);

            }

            // Tag -76 carries extraData unchanged when it has at least one byte. sendApduCommand
            // uses the same tag for the application sign.
            if (extraData != null && extraData.length > 0) {
                TlvNode extraDataTlv = msgTool.createTlv((byte) -76);
                extraDataTlv.setValue(extraData);
                message.addTlv(extraDataTlv);

            }

            data = message.build();
        } catch (FMCommunicationMessageException e) {
            if (logger != null)
                logger.warn(tag, StringDecoder.decode("", 3, 98) + ExceptionFormatter.format(e));
            session.failWith(TextDecoder.decode(172, ""), BusinessException.ErrorMessage.local_message_message_handle_exception, false);
        }

        byte[] responseData = session.transmit(data, ExceptionFormatter.decode("", 3, 120), false, configStr);

        byte[] retCodeBytes = Arrays.copyOf(responseData, 2);

        // A failure code is reported with ErrorMessage.instance built from the hex of the two code
        // bytes, with true as the last failWith argument.
        if (!Arrays.equals(FrameBytes.Server.RET_SUCCESS, retCodeBytes)) {
            if (logger != null)
                logger.error(tag, FM_Exception.insert(3, 108, "") + ByteUtils.toHex(responseData));
            session.failWith(FM_Exception.insert(246, 84, ""), BusinessException.ErrorMessage.instance(ByteUtils.toHex(retCodeBytes)), true);
        }

        List<BusinessOrder> orders = new ArrayList<BusinessOrder>();

        try {
            // Arrays.copyOfRange from index 2 strips the result code. For a reply of exactly two
            // bytes it passes an empty array to createMessage.
            TlvNode arrayTlv = msgTool.createMessage(1132,
                    Arrays.copyOfRange(responseData, 2, responseData.length)).getTlv(27);

            if (arrayTlv == null) {
                if (logger != null)
                    logger.warn(tag, TextDecoder.decode(5, ""));
                return orders;
            }
            TlvNode[] arrItems = arrayTlv.getChildren();

            // Each child is converted on its own, so one null child does not drop the others.
            if (arrItems != null && arrItems.length >= 1) {
                for (TlvNode item : arrItems) {
                    if (item != null) {
                        BusinessOrder order = BusinessOrder.fromTag(item);
                        if (order != null) orders.add(order);
                    }
                }
                return orders;
            }

            if (logger != null)
                logger.warn(tag, FM_Exception.insert(112, 116, ""));
            return orders;

        } catch (FMCommunicationMessageException e) {
            // A reply body that cannot be parsed is reported as
            // local_message_command_data_invaild, after the raw reply has been logged as hex.
            if (logger != null)
                logger.warn(tag, ByteUtils.decode("", 2, 56) + ByteUtils.toHex(responseData));
            session.failWith(CaptionDecoder.decode(282, 71, ""), BusinessException.ErrorMessage.local_message_command_data_invaild, false);
        }
        return orders;
    }

    /**
     * Sends read request 1112 and returns the BusinessOrderResult parsed from tag 96 of the reply,
     * or null when that tag is absent. The apduHandler is used only to choose the terminal-type
     * value; no card command is sent from here. cardAppTypeId goes into tag 14, while the int
     * appType is written as four raw bytes under tag 16.
     */
    private final BusinessOrderResult sendReadCommand(int flag, int appType, int issueType,
                                                      int cardAppTypeId, byte[] confirmedOrderSign, MessageFactory messageFactory,
                                                      ApduHandler apduHandler,
                                                      String configStr) throws BusinessException {
        String logPrefix = PhraseDecoder.decode("", 4);
        byte[] data = null;

        Message requestMsg = messageFactory.createMessage(1112);

        BusinessOrderResult businessOrderResult = null;

        try {
            // Tag 30 carries the flag that readCard takes from AppConfig.getFlag(), or 0 when no
            // config was loaded.
            TlvNode flagTlv = messageFactory.createTlv((byte) 30);
            flagTlv.setIntValue(flag);
            requestMsg.addTlv(flagTlv);

            TlvNode issueTypeTlv = messageFactory.createTlv((byte) 13);
            issueTypeTlv.setIntValue(issueType);
            requestMsg.addTlv(issueTypeTlv);

            TlvNode appTypeTlv = messageFactory.createTlv((byte) 14);
            appTypeTlv.setIntValue(cardAppTypeId);
            requestMsg.addTlv(appTypeTlv);

            // The confirmed order sign is sent as hex text, not as raw bytes, and only when it has
            // at least one byte.
            if (confirmedOrderSign != null && confirmedOrderSign.length > 0) {
                TlvNode orderSignTlv = messageFactory.createTlv((byte) 15);
                orderSignTlv.setValue(ByteUtils.toHex(confirmedOrderSign));
                requestMsg.addTlv(orderSignTlv);
            }

            // ByteUtils.intToBytes with length 4 turns appType into a four-byte array stored under
            // tag 16.
            TlvNode pushDataTlv = messageFactory.createTlv((byte) 16);
            pushDataTlv.setValue(ByteUtils.intToBytes(appType, 4));
            requestMsg.addTlv(pushDataTlv);

            // NFC and bluetooth readers count as external card access
            TlvNode terminalTypeTlv = messageFactory.createTlv((byte) 47);
            // c() may be called twice. Any handler type other than NFC or BLUETOOTH, including
            // null, yields CARD_IO_TYPE_IN.
            terminalTypeTlv.setIntValue(
                    ApduHandler.ApduHandlerType.NFC == apduHandler.c() ? EnumCardIoType.CARD_IO_TYPE_OUT.getId() :
                            (ApduHandler.ApduHandlerType.BLUETOOTH == apduHandler.c() ? EnumCardIoType.CARD_IO_TYPE_OUT.getId() : EnumCardIoType.CARD_IO_TYPE_IN.getId())
            );

            requestMsg.addTlv(terminalTypeTlv);

            data = requestMsg.build();

        } catch (FMCommunicationMessageException e) {
            if (logger != null)
                logger.warn(tag, logPrefix + StringDecoder.decode("", 3, 52) + ExceptionFormatter.format(e));
            session.failWith(logPrefix + CaptionDecoder.decode(2, 48, ""), BusinessException.ErrorMessage.local_message_message_handle_exception, false);
        }

        // The whole label for this exchange is logPrefix, which is also prepended to every log and
        // failWith message in this method.
        byte[] responseData = session.transmit(data, logPrefix, false, configStr);
        byte[] retCode = new byte[2];
        // System.arraycopy needs a reply of at least two bytes. Arrays.copyOf, used by the other
        // methods, pads a shorter reply with zero bytes instead.
        System.arraycopy(responseData, 0, retCode, 0, retCode.length);

        if (!Arrays.equals(FrameBytes.Server.RET_SUCCESS, retCode)) {
            if (logger != null)
                logger.error(tag, logPrefix + TextDecoder.decode(5, "") + ByteUtils.toHex(responseData));
            session.failWith(logPrefix + PhraseDecoder.decode("", 2), BusinessException.ErrorMessage.instance(ByteUtils.toHex(retCode)), false);
        }

        try {
            // The reply body is parsed with the request's own code, 1112.
            TlvNode orderResultTlv = messageFactory.createMessage(1112,
                    Arrays.copyOfRange(responseData, 2, responseData.length)).getTlv(96);
            if (orderResultTlv != null) {
                businessOrderResult = BusinessOrderResult.parse(orderResultTlv);
            }
        } catch (FMCommunicationMessageException e) {
            if (logger != null)
                logger.error(tag, logPrefix + ExceptionFormatter.decode("", 5, 115) + ExceptionFormatter.format(e));
            session.failWith(logPrefix + FM_Exception.insert(4, 62, ""), BusinessException.ErrorMessage.local_message_message_handle_exception, false);
        }

        return businessOrderResult;
    }


    /**
     * Looks up the main order for the given unique id. It sends request 1122 with the id bytes as
     * given under tag 105 and EnumOrderType.MAIN under tag 101. The reply body is parsed as
     * message 1132, the code fetchBusinessOrders also uses, and its tag 96 becomes a
     * BusinessOrderResult. A missing tag 96 returns null. Neither this method nor readCardOrder
     * checks the id for null or length.
     */
    private final BusinessOrderResult fetchMainOrder(byte[] bConfirmUniqueInternalId, MessageFactory messageFactory, String configStr) throws BusinessException {

        byte[] data = null;

        try {
            Message requestMsg = messageFactory.createMessage(1122);

            TlvNode unionIdTlv = messageFactory.createTlv((byte) 105);
            unionIdTlv.setValue(bConfirmUniqueInternalId);
            requestMsg.addTlv(unionIdTlv);

            TlvNode consumeTypeTlv = messageFactory.createTlv((byte) 101);
            consumeTypeTlv.setIntValue(EnumOrderType.MAIN.getId());
            requestMsg.addTlv(consumeTypeTlv);

            data = requestMsg.build();

        } catch (FMCommunicationMessageException e) {
            if (logger != null)
                logger.warn(tag, ByteUtils.decode("", 3, 51) + ExceptionFormatter.format(e));
            session.failWith(TextDecoder.decode(2, ""), BusinessException.ErrorMessage.local_message_message_handle_exception, false);
        }

        byte[] responseData = session.transmit(data, StringDecoder.decode("", 5, 108), false, configStr);

        byte[] retCode = Arrays.copyOf(responseData, 2);
        // A failure code is reported with the hex of the two code bytes and true as the last
        // failWith argument, as in fetchBusinessOrders.
        if (!Arrays.equals(FrameBytes.Server.RET_SUCCESS, retCode)) {
            if (logger != null)
                logger.error(tag, PhraseDecoder.decode("", 1) + ByteUtils.toHex(responseData));
            session.failWith(FM_Exception.insert(4, 25, ""), BusinessException.ErrorMessage.instance(ByteUtils.toHex(retCode)), true);
        }

        BusinessOrderResult result = null;
        try {
            TlvNode resultTlv = messageFactory.createMessage(1132,
                    Arrays.copyOfRange(responseData, 2, responseData.length)).getTlv(96);
            if (resultTlv == null) {
                if (logger != null) logger.warn(tag, PhraseDecoder.decode("", 1));
                return null;
            }
            result = BusinessOrderResult.parse(resultTlv);
        } catch (FMCommunicationMessageException e) {
            // A parse failure is logged with the full reply hex and reported as
            // local_message_command_data_invaild, and result is set back to null.
            if (logger != null)
                logger.warn(tag, TextDecoder.decode(298, "") + ByteUtils.toHex(responseData));
            session.failWith(ByteCodec.decode("", 2), BusinessException.ErrorMessage.local_message_command_data_invaild, false);
            result = null;
        }

        return result;
    }

    /**
     * Runs a script driven by the server. The script goes out in message 3011. While the server
     * answers RET_NEED_MORE_DATA, each reply carries one card command, which is sent through the
     * session's channel pool, and the card's answer goes back in message 9001. The method returns
     * true when the exchange ends with RET_SUCCESS, or when the last card answer begins with
     * FrameBytes.Card.RET_ENDED. Any other ending is reported through failWith with the final
     * server code.
     */
    private final boolean executeScript(byte[] script,
                                        byte[] scriptSessionUuid, MessageFactory messageFactory, String configStr)
            throws BusinessException {

        String logPrefix = ByteCodec.decode("", 368);
        // The handler checks match the card-app readers: null first, then d(), then b() only when
        // d() is false.
        ApduHandler apduHandler = session.getApduHandler();
        if (apduHandler == null) {
            if (logger != null) logger.error(tag, logPrefix + TextDecoder.decode(270, ""));
            session.failWith(logPrefix + FM_Exception.insert(2, 3, ""), BusinessException.ErrorMessage.local_business_apdu_handler_null, false);
        }
        if (apduHandler.d()) {
            if (logger != null) logger.error(tag, logPrefix + ByteUtils.decode("", 2, 81));
            session.failWith(logPrefix + CaptionDecoder.decode(4, 54, ""), BusinessException.ErrorMessage.local_business_apdu_handler_busying, false);
        } else {
            if (!apduHandler.b()) {
                if (logger != null) logger.error(tag, logPrefix + ByteCodec.decode("", 4));
                session.failWith(logPrefix + ByteUtils.decode("", 5, 52), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
            }
        }

        byte[] data = null;
        Message requestMsg = messageFactory.createMessage(3011);
        ScriptEntry scriptEntry = null;
        try {
            // Tag 17 holds the script bytes unchanged, and tag 15 holds the session id as hex
            // text.
            TlvNode scriptTlv = messageFactory.createTlv((byte) 17);
            scriptTlv.setValue(script);
            requestMsg.addTlv(scriptTlv);

            TlvNode scriptSessionIdTlv = messageFactory.createTlv((byte) 15);
            if (scriptSessionUuid == null || scriptSessionUuid.length < 1) scriptSessionUuid = new byte[8];
            scriptSessionIdTlv.setValue(ByteUtils.toHex(scriptSessionUuid));
            requestMsg.addTlv(scriptSessionIdTlv);

            // The terminal type is chosen as in sendReadCommand: NFC and BLUETOOTH give
            // CARD_IO_TYPE_OUT, and anything else gives CARD_IO_TYPE_IN.
            TlvNode terminalTypeTlv = messageFactory.createTlv((byte) 47);
            terminalTypeTlv.setIntValue(
                    ApduHandler.ApduHandlerType.NFC == apduHandler.c() ? EnumCardIoType.CARD_IO_TYPE_OUT.getId() :
                            (ApduHandler.ApduHandlerType.BLUETOOTH == apduHandler.c() ? EnumCardIoType.CARD_IO_TYPE_OUT.getId() : EnumCardIoType.CARD_IO_TYPE_IN.getId())
            );

            requestMsg.addTlv(terminalTypeTlv);

            data = requestMsg.build();
        } catch (FMCommunicationMessageException e) {
            if (logger != null)
                logger.warn(tag, logPrefix + PhraseDecoder.decode("", 2) + ExceptionFormatter.format(e));
            session.failWith(logPrefix + ByteCodec.decode("", 2), BusinessException.ErrorMessage.local_message_message_handle_exception, true);
        }

        // true marks the script exchange for transmit, and releaseApdu(true) after the loop uses
        // the same value.
        byte[] responseData = session.transmit(data, logPrefix, true, configStr);
        byte[] bResult = Arrays.copyOf(responseData, 2);
        TlvNode apduDataTlv = null;
        TlvNode echoFirstTlv = null;
        TlvNode echoSecondTlv = null;
        // keep running card commands while the server asks for more data
        while (Arrays.equals(FrameBytes.Server.RET_NEED_MORE_DATA, bResult)) {
            try {
                // Unlike the single-shot calls, the whole reply, result code included, goes to
                // parseMessage. Tags -90 and -89 are copied unchanged into the report, and tag -95
                // holds the card command.
                Message cardReturnMessage = messageFactory.parseMessage(responseData);
                echoFirstTlv = cardReturnMessage.getTlv(-90);
                echoSecondTlv = cardReturnMessage.getTlv(-89);
                apduDataTlv = cardReturnMessage.getTlv(-95);
            } catch (FMCommunicationMessageException e) {
                if (logger != null)
                    logger.error(tag, PhraseDecoder.decode("", 5) + ExceptionFormatter.format(e));
                session.failWith(ByteUtils.decode("", 1, 71), BusinessException.ErrorMessage.local_message_message_handle_exception, true);
            }

            // A reply that asks for more data but has no tag -95 is reported as
            // local_message_message_handle_exception.
            if (apduDataTlv == null) {
                if (logger != null) logger.error(tag, ByteUtils.decode("", 4, 123));
                session.failWith(ByteCodec.decode("", 4), BusinessException.ErrorMessage.local_message_message_handle_exception, true);
            }

            // A fresh ScriptEntry is created each round. After the loop, only the last round's
            // entry is checked for RET_ENDED.
            scriptEntry = new ScriptEntry();
            try {
                scriptEntry.setData(apduDataTlv);
                // The channel pool runs the command on the card. An empty or missing answer is
                // reported as local_message_apdu_execute_exception.
                ApduResponse singleResponse = session.getChannelPool().send(scriptEntry);
                if (singleResponse == null || singleResponse.getLength() < 1) {
                    if (logger != null) logger.error(tag, ByteCodec.decode("", 5));
                    session.failWith(ByteCodec.decode("", 2), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
                }
                Message reportMsg = messageFactory.createMessage(9001);
                reportMsg.addTlv(echoFirstTlv);
                reportMsg.addTlv(echoSecondTlv);
                // The report holds the two echo TLVs followed by the first data of the card
                // answer. runScriptCommands can report the second data instead.
                reportMsg.addTlv(singleResponse.getFirstData());
                data = reportMsg.build();
            } catch (FMCommunicationMessageException e) {
                if (logger != null)
                    logger.error(tag, ByteUtils.decode("", 3, 126) + ExceptionFormatter.format(e));
                session.failWith(CaptionDecoder.decode(1, 123, ""), BusinessException.ErrorMessage.local_message_message_handle_exception, true);
            } catch (FMScriptHandleException e) {
                if (logger != null)
                    logger.error(tag, LabelDecoder.decode(204, "") + ExceptionFormatter.format(e));
                session.failWith(ExceptionFormatter.decode("", 4, 124), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
            }
            responseData = session.transmit(data, ByteCodec.decode("", 176), true, configStr);
            // The loop condition is tested again against this new code, and any value other than
            // RET_NEED_MORE_DATA ends it.
            bResult = Arrays.copyOf(responseData, 2);

        }
        session.releaseApdu(true);
        if (Arrays.equals(FrameBytes.Server.RET_SUCCESS, bResult)) {
            return true;
        }

        if (!Arrays.equals(FrameBytes.Server.RET_NEED_MORE_DATA, bResult)) {
            // a card response that reports the end also counts as success
            if (scriptEntry != null) {
                // Each item's data is compared on its first RET_ENDED.length bytes, and items
                // shorter than that are skipped. If the first server reply was not
                // RET_NEED_MORE_DATA, scriptEntry is still null and this check is passed over.
                for (ScriptItem item : scriptEntry.getItems()) {
                    if (item != null && item.getData() != null && item.getData().length >= FrameBytes.Card.RET_ENDED.length) {
                        byte[] temp = Arrays.copyOf(item.getData(), FrameBytes.Card.RET_ENDED.length);
                        if (Arrays.equals(FrameBytes.Card.RET_ENDED, temp)) {
                            return true;
                        }
                    }
                }
            }

            if (logger != null)
                logger.error(tag, logPrefix + CaptionDecoder.decode(376, 47, "") + ByteUtils.toHex(bResult));
            // The final server code, as hex, becomes the ErrorMessage, with false as the last
            // failWith argument.
            session.failWith(logPrefix + TextDecoder.decode(4, ""), BusinessException.ErrorMessage.instance(ByteUtils.toHex(bResult)), false);
        }

        // No path in this method returns false. Failures are signalled only through failWith or
        // exceptions.
        return true;
    }

    /**
     * Reads the balance from the card through the CardAppApi for appType, with the same factory
     * lookup, handler checks and finally a() as queryCardAppVersion. A factory miss returns null,
     * and otherwise the Integer from getBalance is returned as it is.
     */
    @Override
    public Integer getCardBalance(EnumCardAppType appType) throws BusinessException {
        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, ExceptionFormatter.decode("", 3, 44));
        String logPrefix = TextDecoder.decode(2, "");
        CardAppApi app = null;
        app = CardAppHandlerFactory.getInstance().createHandler(appType);
        if (app == null) {
            if (logger != null) logger.warn(tag, logPrefix + ByteCodec.decode("", 1));
            return null;
        }
        ApduHandler apduHandler = session.getApduHandler();
        if (apduHandler == null) {
            if (logger != null) logger.error(tag, logPrefix + ByteUtils.decode("", 3, 52));
            session.failWith(logPrefix + ExceptionFormatter.decode("", 2, 51), BusinessException.ErrorMessage.local_business_apdu_handler_null, false);
        }
        if (apduHandler.d()) {
            if (logger != null) logger.error(tag, logPrefix + LabelDecoder.decode(344, ""));
            session.failWith(logPrefix + CaptionDecoder.decode(164, 54, ""), BusinessException.ErrorMessage.local_business_apdu_handler_busying, false);
        } else {
            if (!apduHandler.b()) {
                if (logger != null)
                    logger.error(tag, logPrefix + ByteCodec.decode("", 4));
                session.failWith(logPrefix + PhraseDecoder.decode("", 224), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
            }
        }
        // The handler is attached only after the checks, and a() in finally runs after getBalance
        // whatever the outcome.
        app.setHandler(apduHandler);
        try {
            return app.getBalance();
        } catch (BusinessException e) {
            if (logger != null) logger.error(tag, logPrefix + PhraseDecoder.decode("", 5));
            session.failWith(logPrefix + FM_Exception.insert(184, 61, ""), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);

        } finally {
            apduHandler.a();
        }
        return null;
    }

    /**
     * Asks the server for the card number linked to externalAppSign using message 3062. Returns
     * the bytes of tag 66 in the reply as hex text from ByteUtils.toHex, or null when that tag is
     * absent. For example, tag 66 holding 0x12 and 0x34 gives the four hex digits 1234, in the
     * letter case toHex uses.
     */
    @Override
    public String queryCardNumber(byte[] externalAppSign) throws BusinessException {
        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, ByteCodec.decode("", 262));
        String logPrefix = FM_Exception.insert(2, 44, "");

        // The sign must have at least one byte. It is sent unchanged under tag 105.
        if (externalAppSign == null || externalAppSign.length < 1) {
            if (logger != null) logger.warn(tag, StringDecoder.decode("", 4, 124));
            throw new BusinessException(PhraseDecoder.decode("", 280), BusinessException.ErrorMessage.local_business_para_error);
        }

        if (session == null) {
            if (logger != null) logger.warn(tag, ByteCodec.decode("", 2));
            throw new BusinessException(ExceptionFormatter.decode("", 118, 101), BusinessException.ErrorMessage.local_business_init_fail);
        }

        MessageFactory msgTool = session.getMessageFactory();
        if (msgTool == null) {
            if (logger != null) logger.warn(tag, CaptionDecoder.decode(2, 85, ""));
            throw new BusinessException(ByteUtils.decode("", 150, 108), BusinessException.ErrorMessage.local_message_load_config_fail);
        }

        String configStr;
        // Code 3062 selects both the config string and the request and reply message layout.
        configStr = session.getConfigString(3062);
        if (configStr == null) {
            if (logger != null) logger.warn(tag, logPrefix + LabelDecoder.decode(272, ""));
            throw new BusinessException(logPrefix + CaptionDecoder.decode(368, 69, ""), BusinessException.ErrorMessage.local_app_query_server_fail);
        }

        session.setListener(logPrefix, configStr);
        Message message = msgTool.createMessage(3062);
        byte[] data = null;
        try {
            TlvNode externalSignTlv = msgTool.createTlv((byte) 105);
            externalSignTlv.setValue(externalAppSign);
            message.addTlv(externalSignTlv);

            data = message.build();
        } catch (FMCommunicationMessageException e) {
            if (logger != null)
                logger.warn(tag, ExceptionFormatter.decode("", 1, 61) + ExceptionFormatter.format(e));
            session.failWith(PhraseDecoder.decode("", 168), BusinessException.ErrorMessage.local_message_message_handle_exception, false);
        }

        byte[] responseData = session.transmit(data, logPrefix, false, configStr);

        // Only this method tests the reply length before reading the result code. A null reply, or
        // one shorter than two bytes, is reported as local_message_command_data_invaild.
        if (responseData == null || responseData.length < 2) {
            if (logger != null)
                logger.warn(tag, FM_Exception.insert(174, 37, ""));
            session.failWith(PhraseDecoder.decode("", 3), BusinessException.ErrorMessage.local_message_command_data_invaild, false);
        }


        byte[] retCode = new byte[2];
        System.arraycopy(responseData, 0, retCode, 0, retCode.length);

        if (!Arrays.equals(FrameBytes.Server.RET_SUCCESS, retCode)) {
            if (logger != null)
                logger.warn(tag, StringDecoder.decode("", 94, 15) + ByteUtils.toHex(responseData));
            session.failWith(LabelDecoder.decode(222, ""), BusinessException.ErrorMessage.instance(ByteUtils.toHex(retCode)), false);
        }

        String cardNumber;
        try {
            // The reply body after the two code bytes is parsed with the request code 3062.
            TlvNode tlvNumber = msgTool.createMessage(3062,
                    Arrays.copyOfRange(responseData, 2, responseData.length)).getTlv(66);
            if (tlvNumber != null) {
                cardNumber = ByteUtils.toHex(tlvNumber.getBytes());
            } else {
                cardNumber = null;
            }
        } catch (FMCommunicationMessageException e) {
            if (logger != null)
                logger.warn(tag, ByteCodec.decode("", 82) + ByteUtils.toHex(responseData));
            session.failWith(LabelDecoder.decode(2, ""), BusinessException.ErrorMessage.local_message_command_data_invaild, false);
            cardNumber = null;
        }
        // releaseApdu(false) runs after parsing here. login, by contrast, releases before checking
        // the code.
        session.releaseApdu(false);
        return cardNumber;
    }

    /**
     * Validates the request, picks the flag from AppConfig and delegates to sendReadCommand with
     * code 1112. The result can be null when the reply has no tag 96. appType and issueType must
     * be zero or positive and cardAppType non-null, so appType -1 fails with
     * local_business_para_error before the session is touched. externalAppSign is optional; when
     * non-empty it is sent as the confirmed order sign.
     */
    @Override
    public BusinessOrderResult readCard(int appType, int issueType, byte[] externalAppSign, EnumCardAppType cardAppType) throws BusinessException {

        String logPrefix = ByteCodec.decode("", 1);

        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.debug(tag, LabelDecoder.decode(5, ""));

        if (appType < 0 || issueType < 0 || cardAppType == null) {
            if (logger != null) logger.warn(tag, logPrefix + ByteCodec.decode("", 6));
            throw new BusinessException(logPrefix + ByteCodec.decode("", 150), BusinessException.ErrorMessage.local_business_para_error);
        }

        if (session == null) {
            if (logger != null) logger.warn(tag, logPrefix + ExceptionFormatter.decode("", 4, 5));
            throw new BusinessException(logPrefix + CaptionDecoder.decode(192, 73, ""), BusinessException.ErrorMessage.local_business_init_fail);
        }

        // The handler is fetched only so sendReadCommand can pick the terminal type from c(). The
        // d() and b() checks used by the card-app readers are not applied here.
        ApduHandler apduHandler = session.getApduHandler();
        if (apduHandler == null) {
            if (logger != null) logger.error(tag, logPrefix + ExceptionFormatter.decode("", 4, 31));
            session.failWith(logPrefix + ByteUtils.decode("", 134, 10), BusinessException.ErrorMessage.local_business_apdu_handler_null, false);
        }


        MessageFactory msgParser = session.getMessageFactory();
        if (msgParser == null) {
            if (logger != null) logger.warn(tag, logPrefix + FM_Exception.insert(3, 77, ""));
            throw new BusinessException(logPrefix + ByteUtils.decode("", 3, 10), BusinessException.ErrorMessage.local_message_load_config_fail);
        }

        byte flag;
        // A missing AppConfig is accepted here, and flag falls back to 0, the same value that
        // triggers the warning when it comes from config. writeCardApp instead rejects a missing
        // AppConfig.
        AppConfig appConfig = session.loadConfig();
        if (appConfig != null) {
            flag = appConfig.getFlag();
            if (flag == 0x00 && logger != null) {
                logger.warn(tag, logPrefix + FM_Exception.insert(2, 94, ""));
            }
        } else {
            if (logger != null)
                logger.warn(tag, logPrefix + StringDecoder.decode("", 286, 69));
            flag = 0x00;
        }

        String configStr;
        configStr = session.getConfigString(1112);

        if (configStr == null) {
            if (logger != null) logger.warn(tag, logPrefix + FM_Exception.insert(3, 30, ""));
            throw new BusinessException(logPrefix + ByteUtils.decode("", 3, 67), BusinessException.ErrorMessage.local_app_query_server_fail);
        }

        session.setListener(logPrefix, configStr);

        BusinessOrderResult result = sendReadCommand(flag, appType, issueType, cardAppType.getId(), externalAppSign, msgParser, apduHandler, configStr);
        // releaseApdu(false) runs only when sendReadCommand returns normally.
        session.releaseApdu(false);
        return result;
    }

    /**
     * Same flow as queryCardAppVersion, but returns getAppInfo(). A factory miss returns null
     * without logging.
     */
    @Override
    public String getCardAppInfo(EnumCardAppType appType) throws BusinessException {
        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, PhraseDecoder.decode("", 4));
        CardAppApi app = CardAppHandlerFactory.getInstance().createHandler(appType);
        if (app == null) {
            return null;
        }
        ApduHandler apduHandler = session.getApduHandler();
        if (apduHandler == null) {
            if (logger != null) logger.error(tag, PhraseDecoder.decode("", 4));
            session.failWith(ByteCodec.decode("", 3), BusinessException.ErrorMessage.local_business_apdu_handler_null, false);
        }
        if (apduHandler.d()) {
            if (logger != null) logger.error(tag, LabelDecoder.decode(2, ""));
            session.failWith(LabelDecoder.decode(276, ""), BusinessException.ErrorMessage.local_business_apdu_handler_busying, false);
        } else {
            if (!apduHandler.b()) {
                if (logger != null)
                    logger.error(tag, FM_Exception.insert(6, 54, ""));
                session.failWith(FM_Exception.insert(5, 49, ""), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
            }
        }

        // Bound after the handler checks, and released by a() in finally whatever getAppInfo does.
        app.setHandler(apduHandler);
        try {
            return app.getAppInfo();
        } catch (BusinessException e) {
            if (logger != null) logger.error(tag, ByteCodec.decode("", 4));
            session.failWith(ByteUtils.decode("", 318, 88), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);

        } finally {
            apduHandler.a();
        }
        return null;
    }

    /**
     * Fetches the main order for a unique id through config and message code 1122 and
     * fetchMainOrder, then calls releaseApdu(false) once that helper returns. Unlike the other
     * public server calls, it does not validate its argument.
     */
    @Override
    public BusinessOrderResult readCardOrder(byte[] bConfirmUniqueInternalId) throws BusinessException {
        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, LabelDecoder.decode(3, ""));
        String logPrefix = PhraseDecoder.decode("", 1);

        if (session == null) {
            if (logger != null) logger.warn(tag, logPrefix + StringDecoder.decode("", 226, 118));
            throw new BusinessException(logPrefix + StringDecoder.decode("", 1, 93), BusinessException.ErrorMessage.local_business_init_fail);
        }
        MessageFactory msgTool = session.getMessageFactory();
        if (msgTool == null) {
            if (logger != null) logger.warn(tag, logPrefix + FM_Exception.insert(4, 17, ""));
            throw new BusinessException(logPrefix + TextDecoder.decode(242, ""), BusinessException.ErrorMessage.local_message_load_config_fail);
        }
        String configStr;
        // Code 1122 is also the request code fetchMainOrder builds, while its reply is parsed as
        // 1132.
        configStr = session.getConfigString(1122);

        if (configStr == null) {
            if (logger != null) logger.warn(tag, logPrefix + StringDecoder.decode("", 152, 8));
            throw new BusinessException(logPrefix + LabelDecoder.decode(2, ""), BusinessException.ErrorMessage.local_app_query_server_fail);
        }

        session.setListener(logPrefix, configStr);

        BusinessOrderResult result = fetchMainOrder(bConfirmUniqueInternalId, msgTool, configStr);
        session.releaseApdu(false);
        return result;
    }

    /**
     * Checks that script and scriptSessionUuid each have at least one byte, resolves the config
     * for code 3011, calls setListener and returns the result of executeScript. executeScript
     * calls releaseApdu(true) after its loop, so no release call follows here.
     */
    @Override
    public boolean verifyScript(byte[] script, byte[] scriptSessionUuid) throws BusinessException {
        String logPrefix = FM_Exception.insert(1, 9, "");

        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, CaptionDecoder.decode(6, 45, ""));

        if (script == null || script.length < 1) {
            if (logger != null) logger.warn(tag, logPrefix + ByteCodec.decode("", 3));
            throw new BusinessException(logPrefix + ByteCodec.decode("", 180), BusinessException.ErrorMessage.local_business_para_error);
        }

        // A null or empty session id fails with local_business_para_error, before the session is
        // checked.
        if (scriptSessionUuid == null || scriptSessionUuid.length < 1) {
            if (logger != null) logger.warn(tag, logPrefix + LabelDecoder.decode(3, ""));
            throw new BusinessException(logPrefix + FM_Exception.insert(4, 65, ""), BusinessException.ErrorMessage.local_business_para_error);
        }

        if (session == null) {
            if (logger != null) logger.warn(tag, logPrefix + FM_Exception.insert(210, 49, ""));
            throw new BusinessException(logPrefix + ExceptionFormatter.decode("", 3, 78),
                    BusinessException.ErrorMessage.local_business_init_fail);
        }
        MessageFactory msgTool = session.getMessageFactory();
        if (msgTool == null) {
            if (logger != null) logger.warn(tag, logPrefix + ExceptionFormatter.decode("", 3, 61));
            throw new BusinessException(logPrefix + FM_Exception.insert(2, 91, ""), BusinessException.ErrorMessage.local_message_load_config_fail);
        }
        String configStr;
        configStr = session.getConfigString(3011);

        if (configStr == null) {
            if (logger != null) logger.warn(tag, logPrefix + ExceptionFormatter.decode("", 152, 3));
            throw new BusinessException(logPrefix + LabelDecoder.decode(2, ""), BusinessException.ErrorMessage.local_app_query_server_fail);
        }

        session.setListener(logPrefix, configStr);

        return executeScript(script, scriptSessionUuid, msgTool, configStr);
    }


    /**
     * Sends a batch of script commands in message 3021 and then serves the server's follow-up
     * requests in a loop, as executeScript does. It returns an int: 0 on RET_SUCCESS, otherwise
     * the final code converted by ByteCodec.toRetCode. A null handler throws
     * local_business_apdu_handler_null directly here, where the other card methods call failWith.
     */
    @Override
    public int runScriptCommands(byte[] scriptCommands, byte[] scriptSessionUuid) throws BusinessException {
        // This warning is written only when a logger already exists, because the lazy creation
        // comes after it.
        if (logger != null) logger.warn(tag, ExceptionFormatter.decode("", 4, 50));
        String logPrefix = CaptionDecoder.decode(118, 72, "");

        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, ByteCodec.decode("", 2));

        if (session == null) {
            if (logger != null) logger.warn(tag, CaptionDecoder.decode(5, 80, ""));
            throw new BusinessException(ExceptionFormatter.decode("", 4, 31), BusinessException.ErrorMessage.local_business_init_fail);
        }

        MessageFactory msgTool = session.getMessageFactory();
        if (msgTool == null) {
            if (logger != null) logger.warn(tag, TextDecoder.decode(4, ""));
            throw new BusinessException(TextDecoder.decode(126, ""), BusinessException.ErrorMessage.local_message_load_config_fail);
        }

        byte[] data = null;
        ApduHandler apduHandler = session.getApduHandler();
        if (apduHandler == null) {
            if (logger != null)
                logger.warn(tag, ByteUtils.decode("", 310, 126));
            throw new BusinessException(FM_Exception.insert(5, 8, ""), BusinessException.ErrorMessage.local_business_apdu_handler_null);
        } else {
            // d() and b() are checked as in the other card methods. Here the config string is
            // looked up only after these checks pass.
            if (apduHandler.d()) {
                if (logger != null)
                    logger.error(tag, FM_Exception.insert(6, 17, ""));
                session.failWith(ExceptionFormatter.decode("", 204, 102), BusinessException.ErrorMessage.local_business_apdu_handler_busying, false);
            } else {
                if (!apduHandler.b()) {
                    if (logger != null)
                        logger.error(tag, TextDecoder.decode(4, ""));
                    session.failWith(ExceptionFormatter.decode("", 3, 12), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
                }
            }
        }

        String configStr;
        configStr = session.getConfigString(3021);

        if (configStr == null) {
            if (logger != null) logger.warn(tag, logPrefix + LabelDecoder.decode(3, ""));
            throw new BusinessException(logPrefix + LabelDecoder.decode(278, ""), BusinessException.ErrorMessage.local_app_query_server_fail);
        }

        session.setListener(logPrefix, configStr);
        Message message = msgTool.createMessage(3021);

        try {
            TlvNode scriptTlv = msgTool.createTlv((byte) 17);
            // scriptCommands is placed under tag 17 without any null or length check.
            scriptTlv.setValue(scriptCommands);
            message.addTlv(scriptTlv);

            data = message.build();
        } catch (FMCommunicationMessageException e) {
            if (logger != null)
                logger.warn(tag, LabelDecoder.decode(4, "") + ExceptionFormatter.format(e));
            session.failWith(ByteUtils.decode("", 2, 36), BusinessException.ErrorMessage.local_message_message_handle_exception, true);
        }

        byte[] responseData = session.transmit(data, PhraseDecoder.decode("", 6), true, configStr);
        byte[] bResult = Arrays.copyOf(responseData, 2);
        ApduResponse singleResponse = null;
        // 0: report the second data of the card response, 1: report the first
        int dataIndex = 0;
        Message reportMessage = null;
        while (Arrays.equals(FrameBytes.Server.RET_NEED_MORE_DATA, bResult)) {
            ScriptEntry scriptEntry = new ScriptEntry();

            TlvNode scriptCmd = null;
            TlvNode apduDataTlv = null;

            try {
                // The full reply is parsed. The 9001 report is started with the echoed tags -90
                // and -89 before the card command runs, and the card's answer is appended after
                // them.
                Message cardReturnMessage = msgTool.parseMessage(responseData);
                scriptCmd = cardReturnMessage.getTlv(-96);
                apduDataTlv = cardReturnMessage.getTlv(-95);
                TlvNode echoFirstTlv = cardReturnMessage.getTlv(-90);
                TlvNode echoSecondTlv = cardReturnMessage.getTlv(-89);
                reportMessage = msgTool.createMessage(9001);
                reportMessage.addTlv(echoFirstTlv);
                reportMessage.addTlv(echoSecondTlv);
            } catch (FMCommunicationMessageException e) {
                if (logger != null)
                    logger.warn(ExceptionFormatter.decode("", 3, 103), logPrefix + TextDecoder.decode(124, "") + ExceptionFormatter.format(e));
                session.failWith(LabelDecoder.decode(74, ""), BusinessException.ErrorMessage.local_message_command_data_invaild, true);
            }

            // Tag -95 takes priority over tag -96 when both are present. A reply with only -96
            // sends that command and reports getSecondData; a reply with -95 sends -95 and reports
            // getFirstData. With neither tag, scriptCmd stays null and dataIndex keeps the
            // previous round's value, which starts at 0.
            if (scriptCmd != null) {
                dataIndex = 0;
            }

            if (apduDataTlv != null) {
                scriptCmd = apduDataTlv;
                dataIndex = 1;
            }

            try {
                // Malformed command data is reported as local_communication_invalid_response,
                // whether setData raises a message or a script exception.
                scriptEntry.setData(scriptCmd);
            } catch (FMCommunicationMessageException e) {
                if (logger != null)
                    logger.warn(tag, FM_Exception.insert(46, 67, "") + ExceptionFormatter.format(e));
                session.failWith(FM_Exception.insert(284, 115, ""), BusinessException.ErrorMessage.local_communication_invalid_response, true);
            } catch (FMScriptHandleException e) {
                if (logger != null)
                    logger.warn(tag, ByteCodec.decode("", 2) + ExceptionFormatter.format(e));
                session.failWith(ByteUtils.decode("", 5, 116), BusinessException.ErrorMessage.local_communication_invalid_response, true);
            }

            try {
                // A FMScriptHandleException of type STOPED is reported as local_business_cancel,
                // and any other type as local_message_apdu_execute_exception.
                singleResponse = session.getChannelPool().send(scriptEntry);
            } catch (FMScriptHandleException e) {
                if (logger != null) logger.warn(tag, ExceptionFormatter.decode("", 5, 84));
                if (FMScriptHandleException.ScriptHandleExceptionType.STOPED == e.getType()) {
                    session.failWith(LabelDecoder.decode(2, ""), BusinessException.ErrorMessage.local_business_cancel, true);
                } else {
                    session.failWith(ByteCodec.decode("", 5), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
                }
            }

            // A missing or empty card answer is reported before the report message is completed.
            if (singleResponse == null || singleResponse.getLength() < 1) {
                if (logger != null) logger.warn(tag, StringDecoder.decode("", 3, 121));
                session.failWith(ByteUtils.decode("", 258, 9), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
            }

            byte[] reportData;
            try {
                // dataIndex chooses which part of the card answer is added after the echo TLVs.
                reportMessage.addTlv(dataIndex == 0 ? singleResponse.getSecondData() : singleResponse.getFirstData());
                reportData = reportMessage.build();
            } catch (FMCommunicationMessageException e) {
                if (logger != null) logger.warn(tag, PhraseDecoder.decode("", 2));
                session.failWith(StringDecoder.decode("", 3, 35), BusinessException.ErrorMessage.local_message_message_handle_exception, true);
                reportData = null;
            }

            if (logger != null)
                logger.debug(tag, ExceptionFormatter.decode("", 1, 42) + ByteUtils.toHex(reportData));

            if (logger != null) logger.debug(tag, ByteUtils.decode("", 3, 73));

            // The report goes out with logPrefix as label and true, and the first two reply bytes
            // decide whether the loop runs again.
            responseData = session.transmit(reportData, logPrefix, true, configStr);

            bResult = Arrays.copyOf(responseData, 2);
        }
        session.releaseApdu(true);
        // releaseApdu has already run, so a non-success code is returned as an int without calling
        // failWith.
        if (!Arrays.equals(FrameBytes.Server.RET_SUCCESS, bResult)) {
            if (logger != null)
                logger.warn(tag, FM_Exception.insert(250, 96, "") + ByteUtils.toHex(responseData));
            return ByteCodec.toRetCode(bResult);
        }

        return 0;
    }

    /**
     * Returns the application data bytes from getCardAppData, using the same factory lookup,
     * handler checks and finally a() as queryCardAppVersion. A factory miss returns null.
     */
    @Override
    public byte[] readCardData(EnumCardAppType appType) throws BusinessException {
        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, CaptionDecoder.decode(5, 22, ""));
        CardAppApi app = null;
        app = CardAppHandlerFactory.getInstance().createHandler(appType);
        if (app == null) {
            if (logger != null) logger.warn(tag, PhraseDecoder.decode("", 4));
            return null;
        }
        ApduHandler apduHandler = session.getApduHandler();
        if (apduHandler == null) {
            if (logger != null) logger.error(tag, PhraseDecoder.decode("", 4));
            session.failWith(TextDecoder.decode(196, ""), BusinessException.ErrorMessage.local_business_apdu_handler_null, false);
        }
        if (apduHandler.d()) {
            if (logger != null) logger.error(tag, ByteCodec.decode("", 276));
            session.failWith(ByteUtils.decode("", 3, 79), BusinessException.ErrorMessage.local_business_apdu_handler_busying, false);
        } else {
            if (!apduHandler.b()) {
                if (logger != null)
                    logger.error(tag, TextDecoder.decode(356, ""));
                session.failWith(TextDecoder.decode(4, ""), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
            }
        }
        app.setHandler(apduHandler);
        try {
            return app.getCardAppData();
        } catch (BusinessException e) {
            if (logger != null) logger.error(tag, FM_Exception.insert(214, 72, ""));
            session.failWith(FM_Exception.insert(1, 121, ""), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
        } finally {
            apduHandler.a();
        }
        return null;
    }

    /**
     * Returns the CardAppRecord list from getRecords for appType, with the same handler checks and
     * finally a() as the other card-app readers. A factory miss returns null, not an empty list.
     */
    @Override
    public List<CardAppRecord> queryCardAppRecords(EnumCardAppType appType) throws BusinessException {
        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, CaptionDecoder.decode(212, 5, ""));
        String logPrefix = TextDecoder.decode(1, "");
        CardAppApi app = CardAppHandlerFactory.getInstance().createHandler(appType);
        if (app == null) {
            if (logger != null) logger.warn(tag, logPrefix + FM_Exception.insert(3, 78, ""));
            return null;
        }
        ApduHandler apduHandler = session.getApduHandler();
        if (apduHandler == null) {
            if (logger != null) logger.error(tag, logPrefix + ExceptionFormatter.decode("", 328, 70));
            session.failWith(logPrefix + ExceptionFormatter.decode("", 3, 80), BusinessException.ErrorMessage.local_business_apdu_handler_null, false);
        }
        if (apduHandler.d()) {
            if (logger != null) logger.error(tag, logPrefix + PhraseDecoder.decode("", 2));
            session.failWith(logPrefix + TextDecoder.decode(2, ""), BusinessException.ErrorMessage.local_business_apdu_handler_busying, false);
        } else {
            if (!apduHandler.b()) {
                if (logger != null)
                    logger.error(tag, logPrefix + CaptionDecoder.decode(4, 26, ""));
                session.failWith(logPrefix + CaptionDecoder.decode(2, 3, ""), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);
            }
        }
        app.setHandler(apduHandler);
        try {
            return app.getRecords();
        } catch (BusinessException e) {
            if (logger != null) logger.error(tag, logPrefix + TextDecoder.decode(1, ""));
            session.failWith(logPrefix + CaptionDecoder.decode(2, 68, ""), BusinessException.ErrorMessage.local_message_apdu_execute_exception, true);

        } finally {
            apduHandler.a();
        }
        return null;
    }

    /**
     * Sends the account name and value with the device key in message 1022 and reports the outcome
     * in a CardInfoResult, instead of throwing on a server error code. Both strings must be
     * non-null and non-empty; "" is rejected, but whitespace-only text passes. A device key must
     * come from AppConfig.
     */
    @Override
    public CardInfoResult queryAccountInfo(String accountName, String accountValue1) throws BusinessException {
        String logPrefix = ExceptionFormatter.decode("", 5, 1);
        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, FM_Exception.insert(5, 85, ""));

        if (accountName == null || "".equals(accountName) || accountValue1 == null || "".equals(accountValue1)) {
            throw new BusinessException(PhraseDecoder.decode("", 208), BusinessException.ErrorMessage.local_business_para_error);
        }

        if (session == null) {
            if (logger != null) logger.warn(tag, ByteCodec.decode("", 3));
            throw new BusinessException(PhraseDecoder.decode("", 238), BusinessException.ErrorMessage.local_business_init_fail);
        }
        MessageFactory msgParser = session.getMessageFactory();
        if (msgParser == null) {
            if (logger != null) logger.warn(tag, StringDecoder.decode("", 316, 54));
            throw new BusinessException(LabelDecoder.decode(5, ""), BusinessException.ErrorMessage.local_message_load_config_fail);
        }

        String key = null;
        AppConfig appConfigInfo = session.loadConfig();
        if (appConfigInfo != null) {
            key = appConfigInfo.getDeviceKey();
        } else {
            if (logger != null) logger.warn(tag, FM_Exception.insert(2, 46, ""));
        }

        if (key == null) {
            if (logger != null) logger.warn(tag, CaptionDecoder.decode(340, 113, ""));
            throw new BusinessException(CaptionDecoder.decode(4, 40, ""), BusinessException.ErrorMessage.local_business_para_error);
        }
        String configStr;
        // Code 1022 is also the config that checkStatus passes to signOut.
        configStr = session.getConfigString(1022);

        if (configStr == null) {
            if (logger != null) logger.warn(tag, logPrefix + LabelDecoder.decode(110, ""));
            throw new BusinessException(logPrefix + CaptionDecoder.decode(3, 38, ""), BusinessException.ErrorMessage.local_app_query_server_fail);
        }

        session.setListener(logPrefix, configStr);
        Message queryAccountInfoMsg = msgParser.createMessage(1022);
        byte[] data = null;
        try {

            TlvNode tlvName = msgParser.createTlv((byte) 2);
            tlvName.setValue(accountName);
            queryAccountInfoMsg.addTlv(tlvName);

            TlvNode tlvNumber = msgParser.createTlv((byte) 3);
            tlvNumber.setValue(accountValue1);
            queryAccountInfoMsg.addTlv(tlvNumber);

            TlvNode tlvPcKey = msgParser.createTlv((byte) -119);
            tlvPcKey.setValue(key);
            queryAccountInfoMsg.addTlv(tlvPcKey);

            data = queryAccountInfoMsg.build();
        } catch (FMCommunicationMessageException e) {

            if (logger != null) {
                logger.warn(tag, ByteCodec.decode("", 5) + ExceptionFormatter.format(e));
            }
            session.failWith(StringDecoder.decode("", 6, 113), BusinessException.ErrorMessage.local_message_message_handle_exception, false);

        }
        byte[] responseData = session.transmit(data, ExceptionFormatter.decode("", 242, 36), false, configStr);

        byte[] retCodeBytes = new byte[2];
        System.arraycopy(responseData, 0, retCodeBytes, 0, retCodeBytes.length);


        // The result object is filled differently depending on the reply length.
        CardInfoResult cardInfo = new CardInfoResult();

        // A bare two-byte reply carries only the result code. Success stores accountName in
        // userName and sets retCode to 0; any other code is converted by ByteCodec.toRetCode. This
        // is the only place userName is written.
        if (responseData.length == 2) {
            if (Arrays.equals(FrameBytes.Server.RET_SUCCESS, retCodeBytes)) {
                userName = accountName;
                cardInfo.setRetCode(0);
            } else {
                cardInfo.setRetCode(ByteCodec.toRetCode(retCodeBytes));
            }
        } else {

            try {
                // A longer reply is parsed as message 1021. retCode then comes from
                // ExceptionFormatter.parseCode on the hex code, with 1001 as the second argument,
                // even when the code is RET_SUCCESS. Tags 36 and 43 fill infoOne and infoTwo when
                // present.
                Message resultMsg = msgParser.createMessage(1021,
                        Arrays.copyOfRange(responseData, 2, responseData.length));
                cardInfo.setRetCode(ExceptionFormatter.parseCode(ByteCodec.toHexCode(retCodeBytes), 1001));

                TlvNode tlv = resultMsg.getTlv(36);
                if (tlv != null) {
                    cardInfo.setInfoOne(tlv.getValue());
                }
                TlvNode tlv2 = resultMsg.getTlv(43);
                if (tlv2 != null) {
                    cardInfo.setInfoTwo(tlv2.getValue());
                }
            } catch (FMCommunicationMessageException e) {
                // A parse failure is only logged. The result keeps whatever was set before the
                // exception, which is nothing if createMessage itself threw.
                if (logger != null)
                    logger.warn(tag, FM_Exception.insert(3, 10, "") + ExceptionFormatter.format(e));
            }

        }
        // releaseApdu(false) runs on both reply-length paths, including after a logged parse
        // failure.
        session.releaseApdu(false);

        return cardInfo;
    }

    /**
     * Writes business data to a card application through the server. After checking that
     * businessData and externalAppSign are non-empty, it requires an AppConfig for the flag,
     * resolves config 1142 and delegates to sendApduCommand. The result is the BusinessOrderResult
     * from tag 96 of the reply, or null when that tag is missing.
     */
    @Override
    public BusinessOrderResult writeCardApp(byte[] businessData, EnumCardAppType cardAppType, byte[] externalAppSign) throws BusinessException {
        String logPrefix = ExceptionFormatter.decode("", 2, 4);
        if (logger == null) logger = SdkLoggerFactory.getInstance().createLogger();
        if (logger != null) logger.info(tag, CaptionDecoder.decode(282, 39, ""));

        if (businessData == null || businessData.length < 1) {
            if (logger != null)
                logger.warn(tag, logPrefix + PhraseDecoder.decode("", 2));
            throw new BusinessException(logPrefix + TextDecoder.decode(3, ""), BusinessException.ErrorMessage.local_business_para_error);
        }
        if (externalAppSign == null || externalAppSign.length < 1) {
            if (logger != null)
                logger.warn(tag, logPrefix + StringDecoder.decode("", 4, 28));
            throw new BusinessException(logPrefix + ExceptionFormatter.decode("", 5, 66), BusinessException.ErrorMessage.local_business_para_error);
        }

        if (session == null) {
            if (logger != null)
                logger.warn(tag, logPrefix + CaptionDecoder.decode(6, 74, ""));
            throw new BusinessException(logPrefix + TextDecoder.decode(3, ""), BusinessException.ErrorMessage.local_business_init_fail);
        }
        MessageFactory msgTool = session.getMessageFactory();
        if (msgTool == null) {
            if (logger != null)
                logger.warn(tag, logPrefix + ByteCodec.decode("", 5));
            throw new BusinessException(logPrefix + FM_Exception.insert(3, 37, ""), BusinessException.ErrorMessage.local_message_load_config_fail);
        }

        AppConfig appConfig = session.loadConfig();
        // Unlike readCard, a missing AppConfig fails here with local_message_load_config_fail
        // instead of falling back to flag 0.
        if (appConfig == null) {
            if (logger != null) logger.warn(tag, logPrefix + StringDecoder.decode("", 3, 43));
            throw new BusinessException(logPrefix + CaptionDecoder.decode(3, 54, ""), BusinessException.ErrorMessage.local_message_load_config_fail);
        }

        // A flag of 0 only triggers a warning and is still sent under tag 30.
        byte flag = appConfig.getFlag();
        if (flag == 0x00 && logger != null) {
            logger.warn(tag, logPrefix + ExceptionFormatter.decode("", 5, 121));
        }
        String configStr;
        configStr = session.getConfigString(1142);
        if (configStr == null) {
            if (logger != null)
                logger.warn(tag, logPrefix + ExceptionFormatter.decode("", 4, 23));
            throw new BusinessException(logPrefix + CaptionDecoder.decode(42, 1, ""), BusinessException.ErrorMessage.local_app_query_server_fail);
        }

        session.setListener(logPrefix, configStr);

        BusinessOrderResult result = sendApduCommand(flag, cardAppType.getId(), businessData, externalAppSign, msgTool, configStr);
        // releaseApdu(false) runs only after sendApduCommand returns normally.
        session.releaseApdu(false);
        return result;
    }

    /**
     * Builds request 1142 with tags 30 (flag), 14 (application type id), 71 (business data when
     * non-empty) and -76 (application sign). It sends the request and parses the reply body with
     * code 1112, the code sendReadCommand also uses, so write and read replies are read through
     * the same tag 96 layout.
     */
    private final BusinessOrderResult sendApduCommand(int configFlag, int appType, byte[] businessData,
                                                      byte[] externalAppSign, MessageFactory msgTool, String configStr)
            throws BusinessException {
        String logPrefix = StringDecoder.decode("", 3, 43);

        byte[] data = null;
        Message message = msgTool.createMessage(1142);
        try {
            TlvNode flagTlv = msgTool.createTlv((byte) 30);
            flagTlv.setIntValue(configFlag);
            message.addTlv(flagTlv);

            TlvNode appTypeTlv = msgTool.createTlv((byte) 14);
            appTypeTlv.setIntValue(appType);
            message.addTlv(appTypeTlv);

            // From writeCardApp, businessData always has at least one byte, so tag 71 is present
            // on that path.
            if (businessData != null && businessData.length > 0) {
                TlvNode businessTlv = msgTool.createTlv((byte) 71);
                businessTlv.setValue(businessData);
                message.addTlv(businessTlv);
            }

            TlvNode appSignTlv = msgTool.createTlv((byte) -76);
            appSignTlv.setValue(externalAppSign);
            message.addTlv(appSignTlv);

            data = message.build();
        } catch (FMCommunicationMessageException e) {
            if (logger != null)
                logger.warn(tag, logPrefix + ByteUtils.decode("", 5, 115) + ExceptionFormatter.format(e));
            session.failWith(logPrefix + TextDecoder.decode(5, ""), BusinessException.ErrorMessage.local_message_message_handle_exception, false);
        }

        byte[] responseData = session.transmit(data, logPrefix, false, configStr);

        byte[] retCodeBytes = new byte[2];
        System.arraycopy(responseData, 0, retCodeBytes, 0, retCodeBytes.length);

        // A failure code is reported with its hex as the ErrorMessage and false as the last
        // failWith argument.
        if (!Arrays.equals(FrameBytes.Server.RET_SUCCESS, retCodeBytes)) {
            if (logger != null)
                logger.error(tag, logPrefix + PhraseDecoder.decode("", 252) + ByteUtils.toHex(responseData));
            session.failWith(logPrefix + ByteUtils.decode("", 1, 64), BusinessException.ErrorMessage.instance(ByteUtils.toHex(retCodeBytes)), false);
        }


        try {
            // A reply without tag 96 falls through to return null.
            TlvNode orderTlv = msgTool.createMessage(1112,
                    Arrays.copyOfRange(responseData, 2, responseData.length)).getTlv(96);
            if (orderTlv != null) {

                return BusinessOrderResult.parse(orderTlv);
            }
        } catch (FMCommunicationMessageException e) {
            if (logger != null)
                logger.error(tag, logPrefix + StringDecoder.decode("", 5, 98) + ExceptionFormatter.format(e));
            session.failWith(logPrefix + TextDecoder.decode(5, ""), BusinessException.ErrorMessage.local_message_message_handle_exception, false);
        }

        return null;
    }
}
