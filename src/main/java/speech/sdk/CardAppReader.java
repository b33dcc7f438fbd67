/*
 * Talks to a contactless card application through an injected ApduHandler, sending ISO 7816
 * command APDUs (SELECT 00 A4, READ RECORD 00 B2, READ BINARY 00 B0) and turning the responses
 * into a balance, a serial, a card number, trade records, issuer text or an application status.
 * setApduHandler must run before any read. Most reads go through sendApdu, which throws
 * BusinessException and calls a() on the handler when a response is missing or too short.
 * readTradeRecords reads two record files in order: the first builds a timestamp-to-type map,
 * which parseTradeRecord then uses for the second. readAppStatus calls the handler directly and
 * falls back to a status instead of throwing.
 */
package speech.sdk;

import cn.com.fmsh.FM_Exception;
import cn.com.fmsh.script.ApduHandler;
import cn.com.fmsh.script.exception.FMScriptHandleException;
import cn.com.fmsh.tsm.business.bean.CardAppRecord;
import cn.com.fmsh.tsm.business.enums.EnumCardAppStatus;
import cn.com.fmsh.tsm.business.enums.EnumTradeType;
import cn.com.fmsh.tsm.business.exception.BusinessException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CardAppReader implements CardAppApi {

    /**
     * Package-private and replaceable: readBalance and readCardNo recreate it when it is null, and
     * every use elsewhere is guarded by a null check, so logging is optional.
     */
    Logger3 logger = LoggerFactory.getInstance().createLogger();
    private final String logTag = CardAppReader.class.getName();
    private final byte[] appAid = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x03, (byte) 0x86, (byte) 0x98, (byte) 0x07, (byte) 0x01};
    /**
     * The payload that extractPayload pulls from a select response must equal these two bytes
     * exactly; otherwise the read throws with local_get_app_info_no_sptcc.
     */
    private final byte[] expectedSptcc = {0x20, 0x00};

    /**
     * The only channel to the card, shared by every method and set by setApduHandler; sendApdu
     * calls a() on it after each failed exchange.
     */
    private ApduHandler apduHandler;

    private final byte emptyFlag = (byte) 0x00;
    /**
     * Records from file 0018 shorter than this are skipped, which keeps parseTradeRecord's reads
     * up to index 12 inside the array.
     */
    private final int minRecordLength = 23;
    /**
     * Record numbers 1 to 10 are tried in each file, so each file's loop sends at most ten READ
     * RECORD commands.
     */
    private final int maxRecords = 10;

    /**
     * Maps the first byte of a record from file 0007 to a trade type, with several codes sharing
     * one type (0x83 and 0x22 both give recharge). Any other code returns null, and
     * readTradeRecords then stores no map entry for that record.
     */
    private final EnumTradeType tradeTypeFromCode(byte tradeCode) {
        EnumTradeType tradeType = null;
        switch (tradeCode) {
            case (byte) 0x83:
            case (byte) 0x22:
                tradeType = EnumTradeType.recharge; //充值
                break;
            case (byte) 0x95:
            case (byte) 0x99:
            case (byte) 0x03:
                tradeType = EnumTradeType.onlineRecharge; //线上充值
                break;
            case (byte) 0x01:
            case (byte) 0x05:
            case (byte) 0x09:
                tradeType = EnumTradeType.bus; //公交
                break;
            //---地铁 ~~ start
            case (byte) 0x06:
            case (byte) 0x07:
            case (byte) 0x11:
            case (byte) 0x34:
                tradeType = EnumTradeType.subwayConsumption; //地铁消费
                break;
            //---地铁 ~~ end
            case (byte) 0x14:
                tradeType = EnumTradeType.subwayUpdate; //地铁参数更新
                break;
            case (byte) 0x20:
                tradeType = EnumTradeType.maglev; //磁悬浮
                break;
            case (byte) 0x31:
                tradeType = EnumTradeType.ferry; //轮渡
                break;
            case (byte) 0x41: //出租车
            case (byte) 0x42: //出租车
                tradeType = EnumTradeType.taxi; //出租车
                break;
            case (byte) 0x51:
                tradeType = EnumTradeType.expressway; //高速
                break;
            case (byte) 0x52:
                tradeType = EnumTradeType.park; //停车
                break;
            case (byte) 0x63:
                tradeType = EnumTradeType.gasStation; //加油
                break;
            case (byte) 0x68: //线上消费:68
                tradeType = EnumTradeType.onlineConsumption;
                break;
            default:
                break;
        }
        return tradeType;
    }

    /**
     * Maps byte 12 of a file 0018 record (tradeCode1) to a trade type, with byte 9 (tradeCode2) as
     * fallback, so it never returns null. Its table differs from tradeTypeFromCode: here 0x01
     * means subway and 0x09 bus. Example: (0x77, 0x02) matches no case, so the fallback gives
     * recharge; (0x77, 0x05) gives elseTrade.
     */
    private final EnumTradeType tradeTypeFromCodes(byte tradeCode1, byte tradeCode2) {
        EnumTradeType tradeType = null;
        switch (tradeCode1) {
            case (byte) 0x83:
            case (byte) 0x22:
                tradeType = EnumTradeType.recharge;//充值
                break;
            //---地铁 ~~ start
            case (byte) 0x01://; // 01
            case (byte) 0x05://; // 05
            case (byte) 0x11://; // 11
                tradeType = EnumTradeType.subwayConsumption; //地铁
                break;
            //---地铁 ~~ end
            case (byte) 0x09:// ; // 09
                tradeType = EnumTradeType.bus;//公交
                break;
            case (byte) 0x14://; // 14 = 地铁参数更新
                tradeType = EnumTradeType.subwayUpdate;//地铁参数更新
                break;
            case (byte) 0x20://; //磁悬浮
                tradeType = EnumTradeType.maglev;
                break;
            case (byte) 0x31://; //轮渡
                tradeType = EnumTradeType.ferry;
                break;
            case (byte) 0x41://; //出租车
                tradeType = EnumTradeType.taxi;
                break;
            case (byte) 0x51://; //高速
                tradeType = EnumTradeType.expressway;
                break;
            case (byte) 0x52://; //停车
                tradeType = EnumTradeType.park;
                break;
            case (byte) 0x63://; //加油
                tradeType = EnumTradeType.gasStation;
                break;
            default:
                break;
        }
        // Reached only when tradeCode1 matched no case above.
        if (tradeType == null) {
            if (tradeCode2 == 0x02) {
                tradeType = EnumTradeType.recharge;//充值
            } else {
                tradeType = EnumTradeType.elseTrade;
            }
        }
        return tradeType;
    }

    /**
     * Every caller gets back a non-null response of at least two bytes, the trailing status word.
     * A shorter or null response, or an FMScriptHandleException from b(), is logged, followed by
     * a() on the handler, and turned into a BusinessException with local_business_execute_fail.
     */
    private final byte[] sendApdu(byte[] apdu) throws BusinessException {
        byte[] data = null;
        try {
            data = apduHandler.b(apdu);
            if (data == null || data.length < 2) {
                if (logger != null) {
                    logger.error(logTag, (ErrorText.message("", 3, 9)));
                }
                if (apduHandler != null) {
                    apduHandler.a();
                }
                throw new BusinessException((ByteCodec.decode("", 94)), BusinessException.ErrorMessage.local_business_execute_fail);
            }
            return data;
        } catch (FMScriptHandleException e) {
            if (logger != null) {
                logger.error(logTag, ((ErrorTextB.message("", 3)) + ((ExceptionFormatter.format(e)))));
            }
            if (apduHandler != null) {
                apduHandler.a();
            }
            throw new BusinessException((ErrorTextB.message("", 344)), BusinessException.ErrorMessage.local_business_execute_fail);
        }
    }

    /**
     * Hex-encodes the response and searches that text for a marker string. Null or empty input
     * returns null, and a response without the marker logs a warning and returns null. Callers
     * treat null as a failed check against expectedSptcc.
     */
    private final byte[] extractPayload(byte[] apduResp) {
        byte[] data = null;
        if (apduResp != null && apduResp.length >= 1) {
            String str = ByteUtils.toHex(apduResp);
            String flag = FM_Exception.insert(3, 103, "");
            // The index counts hex characters, two per response byte, not bytes.
            int index = str.indexOf(flag);
            if (index < 0) {
                if (logger != null) {
                    logger.warn(logTag, (MessageText.text(134, "")));
                }
                return null;
            }
            byte[] data1 = ByteUtils.fromHex(str.substring(index));
            data = new byte[]{};
            return data;
        } else {
            return data;
        }
    }

    /**
     * Selects file 3F01, checks the payload against expectedSptcc, then sends a second fixed
     * command and derives the balance from its reply. The result is ByteUtils.toInt of bytes 0 to
     * 3 minus toInt of bytes 6 to 8. If those give 10000 and 1000, the result is 9000.
     */
    @Override
    public int readBalance() throws BusinessException {
        if (logger == null) {
            logger = LoggerFactory.getInstance().createLogger();
        }
        if (logger != null) {
            logger.info(logTag, (MessageText.text(48, "")));
        }
        // Checked before any APDU, so a missing handler fails with
        // local_business_apdu_handler_null rather than inside sendApdu.
        if (apduHandler == null) {
            if (logger != null) {
                logger.error(logTag, (ErrorText.message("", 5, 30)));
            }
            throw new BusinessException((FM_Exception.insert(316, 114, "")), BusinessException.ErrorMessage.local_business_apdu_handler_null);
        }

        byte[] apduData = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, (byte) 0x02, 0x3F, 0x01};
        byte[] apduResp = sendApdu(apduData);
        byte[] payload = extractPayload(apduResp);
        if (payload == null || !Arrays.equals(payload, expectedSptcc)) {
            throw new BusinessException((FM_Exception.insert(3, 125, "")), BusinessException.ErrorMessage.local_get_app_info_no_sptcc);
        }

        byte[] apduData2 = new byte[]{(byte) 0x80, (byte) 0x50, (byte) 0x03, (byte) 0x02, (byte) 0x0B, (byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x0F};
        byte[] apduResp2 = sendApdu(apduData2);
        // Index 8 is read below, so at least nine bytes are needed; replies that passed sendApdu's
        // two-byte check but are shorter throw local_get_app_info_fail.
        if (apduResp2.length < 9) {
            if (logger != null) {
                logger.error(logTag, ByteCodec.decode("", 188));
            }
            throw new BusinessException(ExceptionFormatter.text("", 242, 109), BusinessException.ErrorMessage.local_get_app_info_fail);
        }
        byte[] balanceData = Arrays.copyOf(apduResp2, 4);
        byte[] quotaData = new byte[]{apduResp2[6], apduResp2[7], apduResp2[8]};
        int balance = ByteUtils.toInt(balanceData) - ByteUtils.toInt(quotaData);
        return balance;
    }

    /**
     * Builds one CardAppRecord from a file 0018 record. The trade number comes from bytes 0 and 1
     * and the balance from bytes 2 to 4. The caller must pass at least 13 bytes because byte 12 is
     * read; readTradeRecords ensures this with minRecordLength. keyTypeMap is the
     * timestamp-to-type map that readTradeRecords built from file 0007.
     */
    public CardAppRecord parseTradeRecord(byte[] fileData, Map<String, EnumTradeType> keyTypeMap) {
        CardAppRecord log = new CardAppRecord();
        log.setTradeNo(ByteUtils.toInt(new byte[]{fileData[0], fileData[1]}));
        byte[] byteTime = {};
        String tDate = ByteUtils.toHex(byteTime);
        log.setTradeDate(tDate);
        byte[] byteDate = {};
        String tTime = ByteUtils.toHex(byteDate);
        log.setTradeTime(tTime);
        String strNum = ByteUtils.toHex(new byte[]{});
        log.setAmount(Integer.parseInt(strNum, 16));
        log.setBalance(ByteUtils.toInt(new byte[]{fileData[2], fileData[3], fileData[4]}));

        log.setOriTradeType(fileData[12]);
        log.setOriTradeType(fileData[9]);

        // Date text followed by time text forms the key for the lookup in keyTypeMap.
        String keyFrom = tDate + tTime;
        EnumTradeType tradeType0 = keyTypeMap.get(keyFrom);
        // Byte 12 is matched first, and byte 9 is only the fallback inside tradeTypeFromCodes.
        EnumTradeType tradeType1 = tradeTypeFromCodes(fileData[12], fileData[9]);
        if (tradeType1 != null) {
            log.setTradeType(tradeType1);
        } else {
            log.setTradeType(tradeType0);
        }
        log.setTradeDevice(ByteUtils.toHex(new byte[]{}));

        return log;
    }

    /**
     * 解析交易记录中按位压缩存储的日期时间
     */
    public String decodeTimestamp(byte[] recordFileByte2) {
        // Unpacks five bytes into six numeric fields, read by bit position, and appends each field
        // as decimal text in order. The input needs at least five bytes; readTradeRecords passes
        // bytes 10 to 14 of a record.
        StringBuffer buffer = new StringBuffer();

        // The first field is toInt of bytes 0 and 1 shifted right by four, dropping the low nibble
        // of byte 1 that the next field uses.
        int b0 = ByteUtils.toInt(new byte[]{recordFileByte2[0], recordFileByte2[1]}) >> 4;
        String b0Str = String.valueOf(b0);
        buffer.append(b0Str);

        int b1 = recordFileByte2[1] & 0x0F;
        String b1Str = String.valueOf(b1);
        // Both branches of the conditional give b1Str, so no padding is added: a value of 7
        // appends "7" and 12 appends "12". The length of the result therefore varies with the
        // values, and this holds for every field below.
        buffer.append(b1Str.length() == 1 ? "" + b1Str : b1Str);

        // Top five bits of byte 2: for 0xA5 (1010 0101), 0xA0 >> 3 gives 20.
        int b2 = (recordFileByte2[2] & 0xF8) >> 3;
        String b2Str = String.valueOf(b2);
        buffer.append(b2Str.length() == 1 ? "" + b2Str : b2Str);

        // Joins the low three bits of byte 2 with the top two bits of byte 3, then shifts out the
        // six low bits, which were cleared by the mask.
        int b3 = (ByteUtils.toInt(new byte[]{(byte) (recordFileByte2[2] & 0x07), (byte) (recordFileByte2[3] & 0xC0)})) >> 6;
        String b3Str = String.valueOf(b3);
        buffer.append(b3Str.length() == 1 ? "" + b3Str : b3Str);

        // Low six bits of byte 3: 0x7B gives 0x3B, which is 59.
        int b4 = recordFileByte2[3] & 0x3F;
        String b4Str = String.valueOf(b4);
        buffer.append(b4Str.length() == 1 ? "" + b4Str : b4Str);

        // Top six bits of byte 4; the low two bits are not used.
        int b5 = (recordFileByte2[4] & 0xFC) >> 2;
        String b5Str = String.valueOf(b5);
        buffer.append(b5Str.length() == 1 ? "" + b5Str : b5Str);

        return buffer.toString();
    }

    /**
     * Stores the handler without checking it; a null handler makes the reads that check for it
     * throw local_business_apdu_handler_null.
     */
    @Override
    public void setApduHandler(ApduHandler apduHandler) {
        this.apduHandler = apduHandler;
    }

    /**
     * Selects file 3F01 and checks its payload, then makes two passes. The first selects file
     * 0007, reads records 1 to 10 and maps each record's decoded timestamp to the type from its
     * byte 0. The second selects file 0018, reads records 1 to 10 and parses each record that is
     * long enough. The returned list keeps record-number order and may be empty.
     */
    @Override
    public List<CardAppRecord> readTradeRecords() throws BusinessException {
        List<CardAppRecord> cardAppRecordList = new ArrayList<CardAppRecord>();

        if (logger != null) {
            logger.info(logTag, (ErrorText.message("", 208, 89)));
        }
        if (apduHandler == null) {
            if (logger != null) {
                logger.error(logTag, (FM_Exception.insert(3, 105, "")));
            }
            throw new BusinessException((ErrorText.message("", 1, 93)), BusinessException.ErrorMessage.local_business_apdu_handler_null);
        }
        byte[] selectApp = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x01};
        byte[] resp = sendApdu(selectApp);
        byte[] payload = extractPayload(resp);
        if (payload == null || !Arrays.equals(payload, expectedSptcc)) {
            throw new BusinessException((ErrorTextB.message("", 3)), BusinessException.ErrorMessage.local_get_app_info_no_sptcc);
        }

        String tradeTime = "";

        Map<String, EnumTradeType> keyTypeMap = new HashMap<String, EnumTradeType>();
        //选择文件0007
        byte[] selectLogFile7B = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x07};
        // The select response is not inspected; a failure here only surfaces through sendApdu's
        // own length and exception checks.
        sendApdu(selectLogFile7B);
        for (int i = 1; i <= maxRecords; i++) {//最多读10次
            // P1 carries the record number i, and P2 0x04 asks for the record numbered in P1, as
            // ISO 7816 READ RECORD defines it.
            byte[] recordFile7B = new byte[]{0x00, (byte) 0xB2, (byte) i, 0x04, 0x00};
            byte[] log = sendApdu(recordFile7B);

            byte[] end = {};
            // The last two bytes, the status word; sendApdu's minimum of two bytes keeps this
            // range in bounds.
            byte[] check = Arrays.copyOfRange(log, log.length - 2, log.length);
            if (Arrays.equals(end, check)) {
                break;
            }
            // Byte 0 and bytes 10 to 14 are read below, so at least 16 bytes are required.
            if (log.length < 16) {
                continue;
            }
            tradeTime = decodeTimestamp(Arrays.copyOfRange(log, 10, 15));
            EnumTradeType tradeType = tradeTypeFromCode(log[0]);

            // Codes that tradeTypeFromCode does not know give null and add no entry. A later
            // record with the same timestamp text replaces the earlier entry.
            if (tradeTime != null && tradeType != null) {
                keyTypeMap.put(tradeTime, tradeType);
            }

        }

        //选择文件0018
        byte[] selectLogFile18 = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x18};
        sendApdu(selectLogFile18);
        for (int i = 1; i <= maxRecords; i++) {
            byte[] recordFile = new byte[]{0x00, (byte) 0xB2, (byte) i, 0x04, 0x00};
            byte[] log = sendApdu(recordFile);

            byte[] end = {};
            byte[] check = Arrays.copyOfRange(log, log.length - 2, log.length);
            if (Arrays.equals(end, check)) {
                break;
            }
            // Shorter responses are skipped silently rather than failing the whole read.
            if (log.length < minRecordLength) {
                continue;
            }
            CardAppRecord tradeRecord = parseTradeRecord(log, keyTypeMap);
            cardAppRecordList.add(tradeRecord);
        }

        return cardAppRecordList;
    }

    /**
     * Derives the card number from bytes 4 to 7 of the eight-byte serial that readCardSerial
     * returns, using CheckDigitGenerator.generate.
     */
    @Override
    public String readCardNo() throws BusinessException {
        if (logger == null) {
            logger = LoggerFactory.getInstance().createLogger();
        }
        if (logger != null) {
            logger.info(logTag, (ExceptionFormatter.text("", 4, 94)));
        }
        if (apduHandler == null) {
            if (logger != null) {
                logger.error(logTag, (MessageText.text(3, "")));
            }
            throw new BusinessException((ByteUtils.decode("", 3, 33)), BusinessException.ErrorMessage.local_business_apdu_handler_null);
        }
        byte[] csn = readCardSerial();
        // A card whose serial cannot be read has no card number either.
        if (csn == null) {
            return null;
        }
        byte[] tcn = Arrays.copyOfRange(csn, 4, 8);
        String cid = CheckDigitGenerator.generate(tcn);
        return cid;
    }

    /**
     * Returns eight serial bytes. After the select and payload check, a response that
     * ByteUtils.isSuccess accepts and that has at least 42 bytes gives bytes 34 to 41. Otherwise a
     * READ BINARY is sent, and bytes 12 to 19 of its reply are used. Returns null when that reply
     * has fewer than 20 bytes.
     */
    @Override
    public byte[] readCardSerial() throws BusinessException {
        byte[] appSerial = new byte[8];

        if (logger != null) {
            logger.info(logTag, (ExceptionFormatter.text("", 5, 9)));
        }
        if (apduHandler == null) {
            if (logger != null) {
                logger.error(logTag, (ErrorTextE.text(5, 33, "")));
            }
            throw new BusinessException((MessageText.text(158, "")), BusinessException.ErrorMessage.local_business_apdu_handler_null);
        }

        byte[] selectApp = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x01};
        byte[] resp = sendApdu(selectApp);
        byte[] payload = extractPayload(resp);
        if (payload == null || !Arrays.equals(payload, expectedSptcc)) {
            throw new BusinessException((ByteCodec.decode("", 3)), BusinessException.ErrorMessage.local_get_app_info_no_sptcc);
        }

        byte[] selectFileResp = new byte[]{};
        int length = 0;

        // A select response that isSuccess rejects is logged as hex and ends the read with
        // local_message_apdu_execute_exception.
        if (ByteUtils.isSuccess(resp)) {
            if (resp.length >= 42) {
                // 34 + 8 = 42, so the 42-byte minimum exactly covers the copy.
                length = 34;
            } else {
                byte[] oneAppId = new byte[]{(byte) 0x00, (byte) 0xB0, (byte) 0x95, (byte) 0x00, (byte) 0x00};
                resp = sendApdu(oneAppId);
                if (ByteUtils.isSuccess(resp)) {
                    selectFileResp = resp;
                    if (selectFileResp.length < 20) {
                        return null;
                    }
                    // 12 + 8 = 20, matching the 20-byte minimum checked above.
                    length = 12;
                } else {
                    if (logger != null) {
                        logger.error(logTag, (ErrorTextE.text(4, 74, "") + ByteUtils.toHex(resp)));
                    }
                    throw new BusinessException((ByteUtils.decode("", 2, 28)), BusinessException.ErrorMessage.local_message_apdu_execute_exception);
                }
            }
        } else {
            if (logger != null) {
                logger.error(logTag, (ByteCodec.decode("", 4) + ByteUtils.toHex(resp)));
            }
            throw new BusinessException((ErrorTextB.message("", 4)), BusinessException.ErrorMessage.local_message_apdu_execute_exception);
        }
        System.arraycopy(resp, length, appSerial, 0, appSerial.length);
        return appSerial;
    }

    /**
     * Sends every command through apduHandler.b directly instead of sendApdu, so card errors
     * return the current status instead of throwing or calling a(). The status starts as
     * STATUS_INSTALL and becomes STATUS_PERSONALIZED once the first READ BINARY returns non-blank
     * data. It becomes STATUS_ACTIVATE either when the timer reply shows a nonzero flag and a date
     * not yet passed, or after an activation exchange succeeds.
     */
    @Override
    public EnumCardAppStatus readAppStatus() throws BusinessException {
        EnumCardAppStatus cardAppStatus = EnumCardAppStatus.STATUS_INSTALL;

        if (logger != null) {
            logger.info(logTag, (ErrorText.message("", 3, 120)));
        }
        if (apduHandler == null) {
            if (logger != null) {
                logger.error(logTag, (ExceptionFormatter.text("", 2, 100)));
            }
            throw new BusinessException((ErrorTextB.message("", 3)), BusinessException.ErrorMessage.local_business_apdu_handler_null);
        }

        byte[] data;
        byte[] statusApdu = new byte[]{(byte) 0x00, (byte) 0xB0, (byte) 0x95, (byte) 0x00, (byte) 0x00};
        try {
            data = apduHandler.b(statusApdu);
        } catch (FMScriptHandleException e) {
            if (logger != null) {
                logger.warn(logTag, ((ExceptionFormatter.text("", 276, 21)) + (ExceptionFormatter.format(e))));
            }
            return cardAppStatus;
        }

        if (!ByteUtils.isSuccess(data)) {
            return cardAppStatus;
        }

        // Thirty zero data bytes followed by the status word 90 00 (index 31 stays zero) mark a
        // response with no data.
        byte[] nullData = new byte[32];
        nullData[30] = (byte) 0x90;
        if (Arrays.equals(nullData, data)) {
            //数据为空，应用已安装但未个人化
            cardAppStatus = EnumCardAppStatus.STATUS_INSTALL;
        } else {
            cardAppStatus = EnumCardAppStatus.STATUS_PERSONALIZED;

            //读取时间
            boolean isNeedToActivate = false;

            // Eight random bytes are appended after the header, matching its length byte 0x08.
            Random random = new Random();
            byte[] randomByte = new byte[8];
            random.nextBytes(randomByte);
            byte[] getTimerApdu = new byte[]{0x00, 0x0A, (byte) 0x83, 0x04, 0x08};
            getTimerApdu = ByteUtils.concat(getTimerApdu, randomByte);

            boolean errorOccured = false;
            try {
                data = apduHandler.b(getTimerApdu);
            } catch (FMScriptHandleException e) {
                if (logger != null) {
                    logger.warn(logTag, ((ByteCodec.decode("", 5)) + (ExceptionFormatter.format(e))));
                }
                errorOccured = true;
            }

            Date externalDate = null;
            if (!errorOccured) {
                if (ByteUtils.isSuccess(data) && data.length >= 5) {
                    // Bytes 1 to 4 become eight hex characters, which are parsed with a pattern
                    // from ByteCodec.decode.
                    String dateStr = ByteUtils.toHex(Arrays.copyOfRange(data, 1, 5));
                    long localTime = System.currentTimeMillis();

                    SimpleDateFormat format = new SimpleDateFormat(ByteCodec.decode("", 3));
                    try {
                        externalDate = format.parse(dateStr);
                    } catch (ParseException e) {
                        if (logger != null) {
                            logger.error(logTag, ((ErrorText.message("", 3, 55)) + dateStr));
                        }
                        externalDate = null;
                    }
                    if (externalDate == null) {
                        isNeedToActivate = true;
                    } else {
                        // Byte 0 acts as a flag; a zero flag or a date before the current time
                        // ends the check with STATUS_PERSONALIZED and no activation.
                        if (data[0] == 0x00 || externalDate.getTime() < localTime) {
                            //标志为0或时间已过，不激活
                            isNeedToActivate = false;
                        } else {
                            return EnumCardAppStatus.STATUS_ACTIVATE;
                        }
                    }
                } else {
                    isNeedToActivate = true;
                }
            } else {
                isNeedToActivate = true;
            }

            // Reached when the timer command threw, its reply failed isSuccess or was shorter than
            // five bytes, or the date text could not be parsed.
            if (isNeedToActivate) {
                //发起激活
                byte[] activateApdu = new byte[]{(byte) 0x80, 0x50, 0x00, 0x02, 0x0B, 0x01, 0x00, 0x00, 0x07, (byte) 0xD0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                try {
                    data = apduHandler.b(activateApdu);
                } catch (FMScriptHandleException e) {
                    if (logger != null) {
                        logger.warn(logTag, ((MessageText.text(2, "")) + (ExceptionFormatter.format(e))));
                    }
                    return cardAppStatus;
                }

                if (!ByteUtils.isSuccess(data)) {
                    return cardAppStatus;
                }
                //再发送一条指令，根据返回状态确认是否已激活
                byte[] readBlockApduReq = ByteUtils.fromHex(ByteUtils.decode("", 140, 104));
                byte[] readBlockApduResp;
                try {
                    readBlockApduResp = apduHandler.b(readBlockApduReq);
                } catch (FMScriptHandleException e) {
                    if (logger != null) {
                        logger.warn(logTag, ((ErrorText.message("", 3, 111)) + (ExceptionFormatter.format(e))));
                    }
                    return cardAppStatus;
                }

                byte[] statusOkResp1 = new byte[]{(byte) 0x93, 0x02};
                // A reply starting with 93 02 counts as activated, as does any reply that
                // isSuccess accepts; anything else leaves STATUS_PERSONALIZED.
                if (ByteUtils.startsWith(readBlockApduResp, statusOkResp1)) {
                    return EnumCardAppStatus.STATUS_ACTIVATE;
                } else if (ByteUtils.isSuccess(readBlockApduResp)) {
                    return EnumCardAppStatus.STATUS_ACTIVATE;
                }
            }
        }
        return cardAppStatus;
    }

    /**
     * Selects file 3F01, rejects a response that isSuccess refuses, checks the payload, then sends
     * the same READ BINARY as readCardSerial. It requires a successful reply of at least 29 bytes
     * before returning the hex text of issuerDataField. Each failure is logged with the response
     * hex and thrown with local_business_execute_fail or local_get_app_info_no_sptcc.
     */
    @Override
    public String readIssuerInfo() throws BusinessException {
        byte[] selectApp = new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x01};
        byte[] selectResp = sendApdu(selectApp);

        if (!ByteUtils.isSuccess(selectResp)) {
            if (logger != null) {
                logger.warn(logTag, (FM_Exception.insert(4, 41, "")) + (ByteUtils.toHex(selectResp)));
            }
            throw new BusinessException((ErrorTextC.message(2, "")), BusinessException.ErrorMessage.local_business_execute_fail);
        }

        byte[] payload = extractPayload(selectResp);
        if (payload == null || !Arrays.equals(payload, expectedSptcc)) {
            throw new BusinessException((ErrorTextE.text(192, 2, "")), BusinessException.ErrorMessage.local_get_app_info_no_sptcc);
        }

        byte[] readTagApdu = new byte[]{(byte) 0x00, (byte) 0xB0, (byte) 0x95, 0x00, 0x00};
        byte[] resp = sendApdu(readTagApdu);
        if (!ByteUtils.isSuccess(resp)) {
            if (logger != null) {
                logger.warn(logTag, (ExceptionFormatter.text("", 4, 56)) + (ByteUtils.toHex(resp)));
            }
            throw new BusinessException((ErrorText.message("", 5, 19)), BusinessException.ErrorMessage.local_business_execute_fail);
        }
        if (resp.length < 29) {
            if (logger != null) {
                logger.warn(logTag, (ErrorTextB.message("", 3)) + (ByteUtils.toHex(resp)));
            }
            throw new BusinessException((ErrorText.message("", 2, 82)), BusinessException.ErrorMessage.local_business_execute_fail);
        }

        byte[] issuerDataField = new byte[]{};
        return ByteUtils.toHex(issuerDataField);
    }
}
