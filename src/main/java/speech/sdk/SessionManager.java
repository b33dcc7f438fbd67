/*
 * Manages secure links for the client. It loads an encrypted XML application config and message
 * protocol from class resources, connects named links, signs their sessions in and out, and sends
 * data over them. The config is loaded lazily into the shared appConfig field by loadConfig and
 * parseConfig. connect, signIn and getChannelPool read that field, and readResource supplies
 * plaintext streams for both the config and the protocol. ensureSignedIn is the usual entry point:
 * it connects a link if needed and signs in when the session is not valid, after which transmit
 * can exchange data. Failures surface as BusinessException carrying an error code, optionally
 * after failWith or releaseApdu has called the APDU handler.
 */
package speech.sdk;

import cn.com.fmsh.FM_Exception;
import cn.com.fmsh.communication.core.LinkInfo;
import cn.com.fmsh.communication.exception.CommunicationException;
import cn.com.fmsh.communication.exception.SocketException;
import cn.com.fmsh.communication.exception.session.CloseSessionException;
import cn.com.fmsh.communication.exception.session.OpenSessionException;
import cn.com.fmsh.communication.message.exception.FMCommunicationMessageException;
import cn.com.fmsh.exception.InvalidParameterException;
import cn.com.fmsh.script.ApduHandler;
import cn.com.fmsh.tsm.business.exception.BusinessException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SessionManager {
	/**
	 * Fetched once here. Many methods fetch it again when it is null, and every log call is
	 * guarded by a null check, so the absence of a logger never interrupts the flow.
	 */
	Logger3 logger = LoggerFactory.getInstance().getLogger();

	private final String logTag = SessionManager.class.getName();

	/** The apdu handler */
	private ApduHandler apduHandler;

	private final int timeout = 1000;

	/**
	 * Set by setSignData. signIn uses it as the start of the sign-in additional data, appending
	 * merchant and terminal TLVs to it.
	 */
	private byte[] signData;
	/**
	 * Sent in the sign-in request. When it is null, signIn sends a 32-byte zero-filled array
	 * instead, so the request field is never null.
	 */
	private byte[] sessionKey;
	/**
	 * Passed unchanged into every sign-in request.
	 */
	private byte[] clientId;

	private ApduCommand listener;

	/**
	 * Stays null until parseConfig runs. parseConfig assigns a new instance at its start, before
	 * any parsing, and loadConfig returns whatever is held once the field is non-null.
	 */
	private AppConfig appConfig = null;
	/**
	 * Built lazily by getChannelPool, which also refreshes its APDU handler on each later call.
	 */
	private ChannelPool channelPool = null;
	/**
	 * Set by loadProtocol. It is cleared when the protocol load reports a nonzero status, so
	 * getMessageParser will try loading again.
	 */
	private MessageBuilder messageParser;

	/**
	 * Supplies the ConfigEntry, chosen by the key index byte at the head of each resource, whose
	 * RSA key material readResource uses.
	 */
	private ConfigParser configParser = new ConfigParser();

	/**
	 * Maps link names to SecureSession objects. Every link operation in this class starts by
	 * looking the session up by name here.
	 */
	private LinkFactory linkFactory = Factories.getLinkFactory();

	public SessionManager() {

	}

	public ApduHandler getApduHandler() {
		return this.apduHandler;
	}

	/**
	 * Triggers the lazy config load on first use, then looks up the item by its numeric key in the
	 * loaded AppConfig.
	 */
	public String getConfigString(int item) {
		AppConfig cfg = loadConfig();
		return cfg.getValue(item);
	}

	/**
	 * <p>
	 * Sign out.
	 * </p>
	 *
	 * @throws BusinessException
	 *             throws when closing the session fails
	 */
	final boolean signOut(String linkName) throws BusinessException {
		// Stays false when no session is registered for linkName, so an unknown link is reported
		// as "not signed out" without an exception.
		boolean isSignOut = false;
		SecureSession session = this.linkFactory.getSession(linkName);
		if (null != session) {
			try {
				// The close result is returned as is. Each of the four exception types is logged
				// at debug level and rethrown with the same sign-out-fail code, so callers see one
				// error code whatever the cause.
				isSignOut = session.closeSession(null);
			} catch (CloseSessionException ex) {
				if (null != logger) {
					logger.debug(logTag, ErrorTextE.decode(3, 3, "") 
							+ ExceptionFormatter.format(ex));
				}
				throw new BusinessException(ByteUtils.decode("", 186, 117),
						BusinessException.ErrorMessage.local_communication_sign_out_fail);
			} catch (InvalidParameterException ex) {
				if (null != logger) {
					logger.debug(logTag, MessageText.decode(200, "") 
							+ ExceptionFormatter.format(ex));
				}
				throw new BusinessException(ErrorText.decode("", 3, 56),
						BusinessException.ErrorMessage.local_communication_sign_out_fail);
			} catch (SocketException ex) {
				if (null != logger) {
					logger.debug(logTag, ByteCodec.decode("", 2)
							+ ExceptionFormatter.format(ex));
				}
				throw new BusinessException(ByteUtils.decode("", 168, 4),
						BusinessException.ErrorMessage.local_communication_sign_out_fail);
			} catch (CommunicationException ex) {
				if (null != logger) {
					logger.debug(logTag, ByteCodec.decode("", 152)
							+ ExceptionFormatter.format(ex));
				}
				throw new BusinessException(ErrorTextB.decode("", 5),
						BusinessException.ErrorMessage.local_communication_sign_out_fail);
			}
		}

		return isSignOut;
	}

	/**
	 * <p>
	 * Makes sure the link is connected and signed in.
	 * </p>
	 * 
	 * @param logX
	 *            The log prefix
	 * @param linkName
	 *            The link name
	 * @throws BusinessException
	 *             throws if the link cannot be connected or signed in
	 */
	public void ensureSignedIn(String logX, String linkName) throws BusinessException {
		// No registered session means the link name is unknown; this is reported as a connect
		// failure before any connection is attempted.
		SecureSession session = this.linkFactory.getSession(linkName);
		if (null == session) {
			if (null != logger) {
				logger.warn(logTag, logX + ByteUtils.decode("", 2, 118));
			}
			throw new BusinessException(logX + ByteUtils.decode("", 244, 75),
					BusinessException.ErrorMessage.local_communication_connect_fail);
		}

		// Only an unconnected session is reconnected. connect can return null when the config or
		// the link info is missing, which the next check handles.
		if (!session.isConnected()) {
			session = connect(linkName);
		}

		// A null result and a session that is still unconnected both lead to the same connect-fail
		// error.
		if ((null == session) || !session.isConnected()) {
			if (null != logger) {
				logger.warn(logTag, logX + FM_Exception.insert(4, 29, ""));
			}
			throw new BusinessException(logX + ExceptionFormatter.decode("", 5, 74),
					BusinessException.ErrorMessage.local_communication_connect_fail);
		}

		// Short-circuit evaluation: signIn runs only when the session is not already valid, which
		// saves a round trip. A false result raises sign-in-fail here, and exceptions from signIn
		// propagate unchanged.
		if (!isSessionValid(session) && !signIn(linkName)) {
			if (null != logger) {
				logger.warn(logTag, logX + FM_Exception.insert(3, 46, ""));
			}
			throw new BusinessException(logX + ByteCodec.decode("", 342),
					BusinessException.ErrorMessage.local_communication_sign_in_fail);
		}
	}

	 /**
     * <p>
     * Sign in.
     * </p>
     * 
     * @return Sign in success or fail
     * @throws BusinessException
     *             throws if the link is not available or signing in fails
     */
    final boolean signIn(String linkName) throws BusinessException 
    {
    	// Repeats the connect steps from ensureSignedIn so that signIn can be called on its own.
    	SecureSession session = this.linkFactory.getSession(linkName);
        if (null == session) {
            if (null != logger) {
                logger.warn(logTag, ErrorTextC.decode(6, ""));
            }
            throw new BusinessException(ErrorTextE.decode(5, 68, ""),
                    BusinessException.ErrorMessage.local_communication_connect_fail);
        }

        if (!session.isConnected()) {
            // 链接可用但未建立连接
            session = connect(linkName);
        }

        if ((null == session) || !session.isConnected()) {
            if (null != logger) {
                logger.warn(logTag, ByteUtils.decode("", 340, 12));
            }
            throw new BusinessException(ErrorTextC.decode(5, ""),
                    BusinessException.ErrorMessage.local_communication_connect_fail);
        }

        SignInRequest req = new SignInRequest();
        // Sign keys are configured per link. signIn reads appConfig directly, so the config must
        // already be loaded, which connect does on its first call.
        AppConfig.SignKey[] ksn = appConfig.getSignKeys(linkName);

        // Sign-in is refused when no key is configured for the link, using the distinct no-key
        // error code.
        if ((null == ksn) || (ksn.length < 1)) {
            // 无签到密钥时不允许签到
            if (null != logger) {
                logger.warn(logTag, ErrorText.decode("", 318, 1));
            }

            throw new BusinessException(ErrorTextE.decode(4, 53, ""),
                    BusinessException.ErrorMessage.local_communication_no_key);
        } else {
            // With one key the index stays 0. With three keys, nextInt(3) picks 0, 1 or 2,
            // spreading sign-ins across the configured keys.
            int sel = 0;

            // 随机选择终端密钥
            if (ksn.length > 1) {
                Random rnd = new Random();
                sel = rnd.nextInt(ksn.length);
            }

            // The key index is narrowed to a byte for the request, so only its low 8 bits are
            // sent.
            req.setKeyIndex((byte) ksn[sel].index);
            req.setKeyVersion(ksn[sel].version);
            req.setKeyData(ksn[sel].data);

            req.setClientCode(appConfig.getClientCode());
            req.setClientId(this.clientId);

            int addDataLen = 0;
           if (null != appConfig.getClientData()) {
               addDataLen = appConfig.getClientData().length;
            }

            // addData starts as the signData reference. Merchant and terminal info are appended as
            // TLVs: tag 4 for merchant, tag 5 for terminal, then a one-byte length, then the
            // hex-decoded bytes. For example, merchant info "A1B2" appends 04 02 A1 B2.
            byte[] addData = signData;
            if (null != addData) {
               // 存在传入附加数据
               if ((null != appConfig.getMerchantInfo()) && (appConfig.getMerchantInfo().length() > 0)) {
            	   byte[] bIndex = ByteUtils.hexToBytes(appConfig.getMerchantInfo());
            	   addData = ByteUtils.concat(ByteUtils.concat(addData, new byte[] { 4, (byte) bIndex.length }),
                            bIndex);
               }

                if ((null != appConfig.getTerminalInfo()) && (appConfig.getTerminalInfo().length() > 0)) {
                    byte[] bName = ByteUtils.hexToBytes(appConfig.getTerminalInfo());
                    addData = ByteUtils.concat(ByteUtils.concat(addData, new byte[] { 5, (byte) bName.length }),
                            bName);
                }
            } else {
                // 不存在传入附加数据
                if ((null != appConfig.getMerchantInfo()) && (appConfig.getMerchantInfo().length() > 0)) {
                    byte[] bIndex = ByteUtils.hexToBytes(appConfig.getMerchantInfo());
                    addData = ByteUtils.concat(new byte[] { 4, (byte) bIndex.length }, bIndex);
                }
                if ((null != appConfig.getTerminalInfo()) && (appConfig.getTerminalInfo().length() > 0)) {
                    byte[] bName = ByteUtils.hexToBytes(appConfig.getTerminalInfo());
                    addData = ByteUtils.concat(ByteUtils.concat(addData, new byte[] { 5, (byte) bName.length }),
                            bName);
                }
            }

           // Can be null when there is no signData and neither merchant nor terminal info is
           // configured.
           req.setAdditionalData(addData);

            if (null != sessionKey) {
               req.setSessionKey(sessionKey);
            } else {
                req.setSessionKey(new byte[32]);
            }
        }

        try {
       		// The boolean from openSession is the sign-in result. Every failure below is logged at
       		// warn level and turned into a BusinessException.
       		return session.openSession(req, false);
        } catch (OpenSessionException ex) {
            if (null == logger) {
                logger = LoggerFactory.getInstance().getLogger();
            }
            // Logs the exception type's description when one is attached, and otherwise the
            // formatted exception.
            if (null != ex.getExceptionType()) {
                if (null != logger) {
                    logger.warn(logTag, MessageText.decode(3, "") + ex.getExceptionType().getDescription());
                }
            } else {
                if (null != logger) {
                    logger.warn(logTag, ErrorText.decode("", 5, 92) + ExceptionFormatter.format(ex));
                }
            }

            throw new BusinessException(FM_Exception.insert(284, 79, ""),
                    BusinessException.ErrorMessage.local_communication_sign_in_fail);
        } catch (InvalidParameterException ex) {
            if (null == logger) {
               logger = LoggerFactory.getInstance().getLogger();
            }

            if (null != logger) {
                logger.warn(logTag, ByteCodec.decode("", 2) + ExceptionFormatter.format(ex));
            }

            throw new BusinessException(ErrorTextC.decode(230, ""),
                    BusinessException.ErrorMessage.local_communication_sign_in_fail);
        } catch (SocketException ex) {
            // 连接/通讯异常
            if (null == logger) {
                logger = LoggerFactory.getInstance().getLogger();
            }
            if (null != logger) {
                logger.warn(logTag, ExceptionFormatter.decode("", 5, 120) + ExceptionFormatter.format(ex));
            }

            throw new BusinessException(ByteCodec.decode("", 5),
                    BusinessException.ErrorMessage.local_communication_connect_fail);
        } catch (CommunicationException ex) {
            if (null == logger) {
                logger = LoggerFactory.getInstance().getLogger();
            }
            if (null != logger) {
                logger.warn(logTag, ByteCodec.decode("", 4) + ExceptionFormatter.format(ex));
            }

            throw new BusinessException(MessageText.decode(1, ""),
                    BusinessException.ErrorMessage.local_communication_sign_in_fail);
        }
    }
    
    //初始化通道池
 	public ChannelPool getChannelPool() {
 		// The config is needed first because ChannelSettings is built from its appId. Returns null
 		// when the config cannot be loaded.
 		if (null == appConfig) {
 			// 尚未读取配置信息
 			appConfig=loadConfig();  
 			if(null==appConfig){
 				if (null != logger) {
	                logger.warn(logTag, ErrorTextC.decode(4, ""));
	            }
 				return null;
 			}
 		}
 		
 		// The first call creates the pool with the current handler and settings. Later calls only
 		// push the current handler, so a handler set through setApduHandler after creation still
 		// reaches the pool.
 		if (null == channelPool) {
 			// 尚未构建通道池
 			channelPool = ChannelPoolFactory.getInstance().createChannelPool(getApduHandler());

 			ChannelSettings settings = new ChannelSettings(appConfig.getAppId());
 			channelPool.setChannelSettings(settings);
 		}
 		else {
 			channelPool.setApduHandler(getApduHandler());
 		}
 		
 		return channelPool;
 	}

	/**
	 * <p>
	 * Transmits data over the link.
	 * </p>
	 * 
	 * @param datas
	 *            The data
	 * @param logX
	 *            The log prefix
	 * @param recover
	 *            true: release the apdu handler on failure
	 * @param linkName
	 *            The link name
	 * @return The response data
	 * @throws BusinessException
	 */
	public byte[] transmit(byte[] datas, String logX, boolean recover, String linkName) throws BusinessException 
	{
		byte[] resp = null;

		// An unknown link returns null without an exception, unlike an empty response, which
		// throws below.
		SecureSession session = this.linkFactory.getSession(linkName);
        if (null == session) {
            if (null != logger) {
                logger.warn(logTag, ErrorTextB.decode("", 5) + linkName + MessageText.decode(68, ""));
            }
            return resp;
        }

    	// Every catch ends in failWith, which always throws, so execution does not continue to the
    	// response check after an exception.
    	try {
    		resp = session.transmit(datas);
		} 
    	catch (InvalidParameterException ex) {
    		// 通讯数据无效
			if (logger == null) {
				logger = LoggerFactory.getInstance().getLogger();
			}
			if (null != logger) {
			    logger.debug(logTag, logX + ExceptionFormatter.decode("", 4, 52)
			            + ExceptionFormatter.format(ex));
			}
			
			failWith(ErrorTextB.decode("", 3),
			         BusinessException.ErrorMessage.local_communication_request_param_error,
			         recover);
		}
    	catch (SocketException ex) {
    		// 连接异常
    		if (logger == null) {
    			logger = LoggerFactory.getInstance().getLogger();
    		}
			if (null != logger) {
				logger.debug(logTag, logX + ErrorText.decode("", 2, 48)
				        + ExceptionFormatter.format(ex));
			}

			failWith(ByteCodec.decode("", 182),
			         BusinessException.ErrorMessage.local_communication_connect_fail,
			         recover);
		} 
		catch (CommunicationException ex) 
		{
			// 通讯异常
			if (null != logger) {
				logger.debug(logTag, logX + ErrorTextE.decode(3, 2, "")
				        + ExceptionFormatter.format(ex));
			}

			failWith(ErrorTextC.decode(3, ""),
			         BusinessException.ErrorMessage.local_communication_connect_fail,
			         recover);
		}

		// A response shorter than 2 bytes counts as no response. A one-byte reply fails just like
		// a missing one.
		if ((null == resp) || (resp.length < 2)) 
		{
			// 无数据或长度不足
			if (logger == null) 
			{
				logger = LoggerFactory.getInstance().getLogger();
			}
			if (null != logger) 
			{
				logger.warn(logTag, ByteCodec.decode("", 5));
			}

			failWith(ErrorTextE.decode(1, 117, ""),
			         BusinessException.ErrorMessage.local_communication_no_response,
			         recover);
		}

		return resp;
	}

	public void setListener(ApduCommand listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing when recover is false or no handler is set.
	 */
	public void releaseApdu(boolean recover) throws BusinessException {
		if (recover) {
			if (null != apduHandler) {
				apduHandler.a();
			}
		}
	}

	/**
	 * Never returns normally: the optional handler call happens first, then the exception is
	 * thrown, so callers can treat a call to it as a throw.
	 */
	public void failWith(String message,
	   		             BusinessException.ErrorMessage errId,
	   		             boolean recover) throws BusinessException 
	{
		// 强制释放资源
		if (recover) 
		{
			if (null != apduHandler) 
			{
				apduHandler.a();
			}
		}
		throw new BusinessException(message, errId);
	}

	public void setSignData(byte[] signData) {
		this.signData = signData;
	}

	public void setApduHandler(ApduHandler handler) {
		this.apduHandler = handler;
	}

	public boolean loadProtocol(InputStream ias) {
		if (null == logger) {
			logger = LoggerFactory.getInstance().getLogger();
		}

		// A fresh parser replaces any earlier one on every call.
		messageParser = MessageParserFactory.create();

		int protocolStatus = 0;

		try {
			protocolStatus = messageParser.load(ias);
		} catch (FMCommunicationMessageException ex1) {
			if (null != logger) {
				logger.debug(logTag, ByteUtils.decode("", 3, 99)
				        + ExceptionFormatter.format(ex1));
			}

			return false;
		}

		// A nonzero load status counts as failure. The parser is dropped so later callers do not
		// receive a partly loaded one.
		if (0 != protocolStatus) {
			if (null != logger) {
				logger.warn(logTag, ByteUtils.decode("", 174, 43));
			}
			messageParser = null;
			return false;
		}

		return true;
	}

	final boolean isSessionValid(SecureSession session) 
	{
		// Validity is decided entirely by the session object.
		return session.isValid();
	}
    
	public AppConfig loadConfig() 
	{
	    // The resource is read and parsed only while no config is held. Once set, the cached
	    // object is returned.
	    if (appConfig == null)
	    {
    	   boolean isLoadConfig = false; 
	    	
		   try
		   {
		       // readResource returns the decrypted plaintext stream. parseConfig fills appConfig
		       // as a side effect and returns true or throws.
		       InputStream encryptConfig = readResource(ExceptionFormatter.decode("", 4, 71));
		       if (encryptConfig != null)
		       {
    		       isLoadConfig =parseConfig(encryptConfig);
		        } 
           } catch (BusinessException ex) 
		   {
		       if (null != logger) 
		       {
                   logger.warn(logTag,ErrorTextB.decode("", 3));
                }
		        return null;
            }
	    	
            if (!isLoadConfig) 
            {
                if (null != logger) 
                {
                    logger.warn(logTag, ErrorTextE.decode(240, 119, ""));
                }

                return null;
            }
        }

        return appConfig;
	}

	public MessageBuilder getMessageParser() {
		// The protocol is loaded lazily on first request. A failed resource read is only logged
		// and is treated the same as a missing protocol.
		if (null == messageParser) {
			boolean hasProtocol = false;

			InputStream pis = null;

			try {
				pis = readResource(ByteCodec.decode("", 3));
			} catch (BusinessException ex) {
				if (null == logger) {
					logger = LoggerFactory.getInstance().getLogger();
				}

				if (null != logger) {
					logger.warn(logTag, FM_Exception.insert(5, 30, ""));
				}
			}

			if (null != pis) {
				hasProtocol = loadProtocol(pis);
			}

			// Returns null while no protocol could be loaded, and a later call tries again.
			if (!hasProtocol) {
				if (null == logger) {
					logger = LoggerFactory.getInstance().getLogger();
				}
				if (null != logger) {
					logger.warn(logTag, ByteCodec.decode("", 224));
				}

				return null;
			}
		}

		return messageParser;
	}

	/**
	 * <p>
	 * Connect the link.
	 * </p>
	 * 
	 * @return The secure session
	 * @throws BusinessException
	 *             throws if the connection fails
	 */
	public SecureSession connect(String linkName) throws BusinessException 
	{
		if (null == logger) {
			logger = LoggerFactory.getInstance().getLogger();
		}
		if (null != logger) {
		    logger.info(logTag, ExceptionFormatter.decode("", 3, 31) + linkName + FM_Exception.insert(4, 5, ""));
		}
		
		// Loads the config on demand. A missing config, missing link info or missing session
		// returns null, while real connection errors throw.
		if (null == appConfig) 
        { 
            // 尚未读取配置信息
            appConfig=loadConfig();  
	        if (null == appConfig) 
	        {	        
    		    if (null != logger) {
    	            logger.warn(logTag, MessageText.decode(5, ""));
    	        }

    	        return null; 
	        }
        }

        LinkInfo linkInfo = appConfig.getLinkInfo(linkName);
        if (null == linkInfo) {
            if (null != logger) {
               logger.warn(logTag, ErrorText.decode("", 3, 21));
            }

            return null;
        }
        SecureSession session = linkFactory.getSession(linkName);
        if (null == session) {
            if (null != logger) {
                logger.warn(logTag, ErrorTextC.decode(186, ""));
            }
            return null;
        }

        // The device context is handed to the session on every call, before the connected check.
        session.setDeviceContext(this.deviceContext);

        // A session that is already connected is returned without reconnecting.
        if (!session.isConnected()) 
	    {
	        boolean isConnected = false;
            try 
            {
                isConnected = session.connect(linkInfo);
            } 
		    catch (InvalidParameterException ex) 
		    {
			    if (null != logger) 
			    {
			        logger.warn(logTag, ErrorTextB.decode("", 5));
			    }

			    throw new BusinessException(ErrorTextC.decode(2, ""),
					    BusinessException.ErrorMessage.local_communication_connect_param_error);
		    } 
		    catch (SocketException ex) 
		    {
			    if (null != logger) 
			    {
			        logger.warn(logTag, ErrorText.decode("", 4, 78)
							+ linkInfo.c() + "" 
			                + linkInfo.a() + FM_Exception.insert(4, 56, ""));
			    }

			    throw new BusinessException(ErrorTextE.decode(100, 53, ""),
					    BusinessException.ErrorMessage.local_communication_connect_fail);
	        }

		    // A connect call that returns false without throwing is still treated as a connect
		    // failure.
		    if (!isConnected) 
		    {
			    if (null != logger) 
			    {
			        logger.warn(logTag, ErrorText.decode("", 3, 64)
							+ linkInfo.c() + "" 
			                + linkInfo.a() + MessageText.decode(1, ""));
			    }
			
			    throw new BusinessException(FM_Exception.insert(178, 3, ""),
					    BusinessException.ErrorMessage.local_communication_connect_fail);
		    }
		}
		
		return session;
	}

	/**
	 * <p>
	 * Disconnect the link.
	 * </p>
	 * 
	 * @throws BusinessException
	 *             throws when closing the connection fails
	 */
	public void disconnect(String linkName) throws BusinessException {

	    // An unknown link is a no-op. A socket error is rethrown as a BusinessException built
	    // without an error code.
	    SecureSession session = linkFactory.getSession(linkName);
	    if (null != session) {
	        try {
	            session.disconnect();
	        } catch (SocketException ex) {
	            if (null == logger) {
	                logger = LoggerFactory.getInstance().getLogger();
	            }
	            if (null != logger) {
	                logger.warn(logTag, ByteCodec.decode("", 298) + ExceptionFormatter.format(ex));
	            }

	            throw new BusinessException(ErrorText.decode("", 3, 126));
	        }
	    }
	}

	/**
	 * <p>
	 * Read the config xml.
	 * </p>
	 * 
	 * @param xi
	 *            The xml stream
	 * @return true when the config has been read
	 * @throws BusinessException
	 */
	public boolean parseConfig(InputStream xi) throws BusinessException
	{
		// The new AppConfig is assigned before the null check, so even a null stream replaces the
		// field.
		appConfig = new AppConfig();
		if (null == xi) {
			throw new BusinessException(ErrorTextE.decode(5, 1, ""));
		}

		// Uses standard JAXP DOM parsing, which loads the whole document into memory before any
		// element is read.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(xi);

			Element appconf = doc.getDocumentElement();

			// Each item element yields one entry. Missing attributes default to value null, key
			// null, use -1 and member id 0, and every element is added even when all four are
			// missing.
			NodeList xfNodes = appconf.getElementsByTagName(ErrorTextE.decode(5, 2, ""));
			for (int nodeIdx = 0; nodeIdx < xfNodes.getLength(); nodeIdx++) {
				Node xfNode = xfNodes.item(nodeIdx);
				NamedNodeMap attributes = xfNode.getAttributes();

				Node attr = attributes.getNamedItem(ByteCodec.decode("", 280));
				String strValue = null;
				if (null != attr) {
					strValue = attr.getNodeValue();
				}

				attr = attributes.getNamedItem(ErrorTextB.decode("", 68));
				String key = null;
				if (null != attr) {
					key = attr.getNodeValue();
				}

				attr = attributes.getNamedItem(ErrorTextC.decode(5, ""));
				int use = -1;
				if (null != attr) {
					use = ExceptionFormatter.parseInt(attr.getNodeValue(), -1);
				}

				attr = attributes.getNamedItem(ExceptionFormatter.decode("", 42, 52));
				int mbrId = 0;
				if (null != attr) {
					mbrId = ExceptionFormatter.parseInt(attr.getNodeValue(), 0);
				}

				appConfig.addItem(strValue, use, mbrId, key);
			}

			NodeList result = appconf.getElementsByTagName(FM_Exception.insert(302, 10, ""));
			// Only the first matching element is read, and it is read without a presence check,
			// unlike the client and app-id elements below.
			NamedNodeMap attributes = result.item(0).getAttributes();

			Node attr = attributes.getNamedItem(ErrorTextC.decode(5, ""));
			if (null != attr) {
				// The code attribute is a hex string stored as bytes.
				appConfig.setCode(ByteUtils.hexToBytes(attr.getNodeValue()));
			}

			attr = attributes.getNamedItem(FM_Exception.insert(192, 46, ""));
			if (null != attr) {
				appConfig.setName(attr.getNodeValue());
			}

			attr = attributes.getNamedItem(ErrorTextC.decode(2, ""));
			if (null != attr) {
				appConfig.setDescription(attr.getNodeValue());
			}

			// A missing element or attribute here only logs a warning and leaves the client number
			// unset. The parsed value is narrowed to a byte.
			NodeList clientIdNodes = appconf.getElementsByTagName(ByteCodec.decode("", 146));
			if (null != clientIdNodes) {
				Node clientIdNode = clientIdNodes.item(0);
				if (null != clientIdNode) {
					attr = clientIdNode.getAttributes().getNamedItem(ByteCodec.decode("", 3));
					if (null != attr) {
						appConfig.setClientNumber(ExceptionFormatter.parseByte(attr.getNodeValue(), (byte) 0));
					} else {
						if (null != logger) {
							logger.warn(logTag, ExceptionFormatter.decode("", 5, 103));
						}
					}
				} else {
					if (null != logger) {
						logger.warn(logTag, ByteCodec.decode("", 230));
					}
				}
			} else {
				if (null != logger) {
					logger.warn(logTag, ByteCodec.decode("", 4));
				}
			}

			// Handled with the same tolerance as the client element. The appId set here is what
			// getChannelPool passes to ChannelSettings.
			NodeList endConfigNodes = appconf
					.getElementsByTagName(ExceptionFormatter.decode("", 3, 13));
			if (null != endConfigNodes) {
				Node endConfigNode = endConfigNodes.item(0);
				if (null != endConfigNode) {
					attr = endConfigNode.getAttributes().getNamedItem(
							ByteUtils.decode("", 274, 29));
					if (null != attr) {
						appConfig.setAppId(attr.getNodeValue());
					} else {
						if (null != logger) {
							logger.warn(logTag, ErrorTextC.decode(76, ""));
						}
					}
				} else {
					if (null != logger) {
						logger.warn(logTag, MessageText.decode(4, ""));
					}
				}
			} else {
				if (null != logger) {
					logger.warn(logTag, ErrorTextC.decode(76, ""));
				}
			}

			// Each link element contributes a tag, a numeric id and hex-encoded ip and port. The
			// id uses Integer.parseInt, whose NumberFormatException is not among the caught types.
			NodeList links = appconf.getElementsByTagName(ErrorText.decode("", 4, 64));
			for (int linkIdx = 0; linkIdx < links.getLength(); linkIdx++) {
				Node link = links.item(linkIdx);
				NamedNodeMap linkAttrs = link.getAttributes();

				String tag = "";
				attr = linkAttrs.getNamedItem(ErrorTextB.decode("", 2));
				int id = -1;
				if (null != attr) {
					id = Integer.parseInt(attr.getNodeValue());
				}

				attr = linkAttrs.getNamedItem(ByteCodec.decode("", 4));
				byte[] ip = null;
				if (null != attr) {
					// The ip and port are hex strings turned into raw bytes; for example "1F90"
					// becomes the two bytes 1F 90.
					ip = ByteUtils.hexToBytes(attr.getNodeValue());
				}

				attr = linkAttrs.getNamedItem(ExceptionFormatter.decode("", 98, 6));
				byte[] port = null;
				if (null != attr) {
					port = ByteUtils.hexToBytes(attr.getNodeValue());
				}

				attr = linkAttrs.getNamedItem(ErrorText.decode("", 5, 83));
				if (null != attr) {
					tag = attr.getNodeValue();
				}

				if ((null != tag) || ((null != ip) && (null != port) && (-1 != id))) {
					appConfig.addLink(tag, id, ip, port);
				}
			}

			// Entries are added in document order. Elements without the attribute are skipped.
			NodeList keys = appconf.getElementsByTagName(ErrorTextE.decode(1, 73, ""));
			for (int index = 0; index < keys.getLength(); index++) {
				Node manual = keys.item(index);
				NamedNodeMap manualAttrs = manual.getAttributes();

				attr = manualAttrs.getNamedItem(ExceptionFormatter.decode("", 4, 72));
				if (null != attr) {
					appConfig.addEntry(ByteUtils.hexToBytes(attr.getNodeValue()));
				}
			}

			NodeList timeouts = appconf.getElementsByTagName(ByteUtils.decode("", 150, 9));
			// timeout and subject are declared outside the loop, so values carry over between
			// elements. If the first element sets timeout 30 and subject "x" and the second has
			// only subject "y", the second is added with timeout 30.
			int timeout = -1;
			String subject = null;

			for (int index = 0; index < timeouts.getLength(); index++) {
				Node xtime = timeouts.item(index);
				NamedNodeMap timeAttrs = xtime.getAttributes();

				attr = timeAttrs.getNamedItem(ByteUtils.decode("", 2, 69));
				if (null != attr) {
					subject = attr.getNodeValue();
				}

				attr = timeAttrs.getNamedItem(ErrorText.decode("", 5, 3));
				if (null != attr) {
					timeout = ExceptionFormatter.parseInt(attr.getNodeValue(), -1);
				}

				if ((-1 != timeout) || (null != subject)) {
					appConfig.addTimeout(timeout, subject);
				}
			}
		} catch (ParserConfigurationException ex1) {
			if (null == logger) {
				logger = LoggerFactory.getInstance().getLogger();
			}
			if (null != logger) {
				logger.debug(logTag, ExceptionFormatter.format(ex1));
			}

			throw new BusinessException(ByteCodec.decode("", 1),
					BusinessException.ErrorMessage.local_app_config_invaild_content);
		} catch (IOException ex1) {
			if (null == logger) {
				logger = LoggerFactory.getInstance().getLogger();
			}
			if (null != logger) {
				logger.debug(logTag, ExceptionFormatter.format(ex1));
			}

			throw new BusinessException(ErrorTextC.decode(4, ""),
					BusinessException.ErrorMessage.local_app_config_invaild_content);
		} catch (SAXException ex1) {
			if (null == logger) {
				logger = LoggerFactory.getInstance().getLogger();
			}

			if (null != logger) {
				logger.debug(logTag, ExceptionFormatter.format(ex1));
			}

			throw new BusinessException(ErrorTextC.decode(2, ""),
					BusinessException.ErrorMessage.local_app_config_invaild_content);
		}

		if (null != logger) {
			logger.info(logTag, ExceptionFormatter.decode("", 5, 61));
		}

		// Reached only after a complete parse: this method returns true or throws.
		return true;
	}

	/**
	 * Reads an encrypted resource and returns its decrypted content.
	 * 
	 * @param resName
	 *            The resource name
	 * @return The decrypted content
	 * @throws BusinessException
	 */
	public InputStream readResource(String resName) throws BusinessException 
	{
		// The expected resource layout is one key-index byte, then a 128-byte RSA block, then the
		// symmetric ciphertext up to the end of the stream.
		InputStream nis = this.getClass().getResourceAsStream(resName);

		byte[] cipherText = new byte[128];
		byte[] cipherKeyIndex = new byte[1];
		byte[] tmpBuffer = new byte[512];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try 
		{
			if (null == nis) {
				throw new FileNotFoundException(resName);
			}
			nis.read(cipherKeyIndex);
			// A single read must return all 128 bytes. A shorter read, including a short read from
			// a longer stream, is rejected as invalid content.
			if (128 > nis.read(cipherText)) 
			{
				if (null == logger) {
					logger = LoggerFactory.getInstance().getLogger();
				}

				if (null != logger) {
					logger.warn(logTag, ErrorTextC.decode(3, ""));
				}
				throw new BusinessException(ErrorTextE.decode(3, 22, ""),
						BusinessException.ErrorMessage.local_app_config_invaild_content);
			}

			// Reads until read reports -1, and copyOf trims each chunk to the bytes actually read.
			while (true) {
				int bytes = nis.read(tmpBuffer);

				if (0 > bytes) {
					break;
				}

				bos.write(Arrays.copyOf(tmpBuffer, bytes));
			}
		} catch (FileNotFoundException e1) {
			if (null == logger) {
				logger = LoggerFactory.getInstance().getLogger();
			}
			if (null != logger) {
				logger.warn(logTag,
						ExceptionFormatter.decode("", 36, 74));
			}

			throw new BusinessException(ByteCodec.decode("", 3),
					BusinessException.ErrorMessage.local_app_load_config_fail);
		} catch (IOException e1) {
			if (null == logger) {
				logger = LoggerFactory.getInstance().getLogger();
			}
			if (null != logger) {
				logger.warn(logTag,
						ExceptionFormatter.decode("", 112, 118) + ExceptionFormatter.format(e1));
			}

			throw new BusinessException(ErrorTextB.decode("", 4),
					BusinessException.ErrorMessage.local_app_load_config_fail);
		} finally {
			// The stream is closed on both the success and failure paths. A close error is only
			// printed.
			if (nis != null) {
				try {
					nis.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}

		// The index byte is sign-extended to int and then cast back, so the original byte value
		// reaches getEntry unchanged.
		int keyIndex = cipherKeyIndex[0];
		ConfigEntry ce = configParser.getEntry((byte) keyIndex);
		if (null == ce) {
			if (null == logger) {
				logger = LoggerFactory.getInstance().getLogger();
			}

			if (null != logger) {
				logger.warn(logTag, FM_Exception.insert(5, 122, ""));
			}
			throw new BusinessException(ErrorTextB.decode("", 5),
					BusinessException.ErrorMessage.local_app_config_invaild_content);
		}

		// The RSA block is decrypted with the entry's modulus and exponent. The plaintext must
		// hold at least 36 bytes for the key slice below.
		byte[] resultPlainText = RsaCipher.decryptWithPrivateKey(ce.getModulus(), ce.getExponent(),
				cipherText, false);
		if (resultPlainText.length < 36) {
			if (null == logger) {
				logger = LoggerFactory.getInstance().getLogger();
			}
			if (null != logger) {
				logger.warn(logTag, ByteUtils.decode("", 2, 102));
			}
			throw new BusinessException(ByteUtils.decode("", 168, 3),
					BusinessException.ErrorMessage.local_app_config_invaild_content);
		}

		Arrays.copyOf(resultPlainText, 20);
		// Bytes 20 to 35, 16 bytes in all, form the symmetric key for the remaining ciphertext. In
		// a 40-byte plaintext, bytes 36 to 39 are ignored.
		byte[] keyAndHmac = Arrays.copyOfRange(resultPlainText, 20, 36);
		byte[] plainText = CipherHelper.decrypt(keyAndHmac, bos.toByteArray());
		// Padding is stripped after decryption. The result is returned as an in-memory stream, so
		// parsers need no further resource access.
		plainText = ByteUtils.unpad(plainText);

		ByteArrayInputStream pis = new ByteArrayInputStream(plainText);

		return pis;
	}

	/**
	 * Handed to each session in connect before any connection attempt.
	 */
	private DeviceContext deviceContext;
}
