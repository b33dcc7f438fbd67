/*
 * Holds one command exchange as a command id plus an ordered list of TLV frames, checked against
 * the CommandSet that the ProtocolRegistry returns for that id. Incoming bytes enter through
 * startCommand, which is given the id, or startCommandWithId, which reads the id from the first
 * two bytes. Both mark the session started and turn the rest of the bytes into frames with
 * parseFrames. Outgoing messages are built with addFrame before any start, then buildPayload,
 * which runs only if isReady finds every mandatory entry present and no frame outside the command
 * set.
 */
package speech.sdk;

import cn.com.fmsh.FM_Exception;
import cn.com.fmsh.communication.message.exception.FMCommunicationMessageException;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MessageSession implements Message2 {
    /**
     * Both start methods set this flag, even when they then throw, and after that addFrame refuses
     * new frames.
     */
    private boolean started = false;
    private int commandId;
    private List<TlvNode> pendingFrames = new ArrayList<>();// 用于保存待处理的响应值中的多条TLV文件
    Logger3 logger = LoggerFactory.getInstance().getLogger();
    String tag = MessageSession.class.getName();
    private byte[] payload;
    private ProtocolRegistry registry;
    private CommandSet commandSet;

    MessageSession(ProtocolRegistry registry) {
        this.registry = registry;
    }

    MessageSession(ProtocolRegistry registry, int commandId) {
        this.registry = registry;
        this.commandId = commandId;
    }

    /**
     * Each parsed entry becomes a node keyed by the first byte of its tag. One invalid node clears
     * the whole list, including frames kept from before this call, so no partial result is left
     * behind.
     */
    private final void parseFrames(byte[] bytes) throws FMCommunicationMessageException {
        TlvParser instance = TlvParser.getInstance();
        List<TlvParser.TlvEntry> parse = instance.parse(bytes, 1);// 根据设备响应的字节流进行tlv解析

        for (TlvParser.TlvEntry entry : parse) {
            TlvNode node = this.registry.createNode(entry.getTag()[0], entry.getValue());
            if (!node.isValid()) {
                this.pendingFrames.clear();
                if (this.logger != null) {
                    this.logger.error(MessageSession.class.getName(), FM_Exception.insert(5, 5, ""));
                }
                throw new FMCommunicationMessageException(MessageText.get(4, ""));
            }
            this.pendingFrames.add(node);
        }
    }

    public int startCommand(int commandId, byte[] responsePayload) throws FMCommunicationMessageException {
        this.started = true;
        this.commandId = commandId;
        this.commandSet = this.registry.getCommandSet(this.commandId);// 根据commandId查找对应的指令
        // An unknown id throws before the bytes are parsed, so no frames are added.
        if (this.commandSet == null) {
            throw new FMCommunicationMessageException(ByteUtils.getMessage("", 3, 91));
        }
        this.parseFrames(responsePayload);// 处理TLV格式的字节流,负责调用TlvParser类的parse方法（即使用TLV标准解析响应字节流）
        return 0;
    }

    @Override
    public int addFrame(TlvNode frame) throws FMCommunicationMessageException {
        // Return codes: -1 once either start method has run, -2 for a null frame, and 0 when the
        // frame is appended.
        if (this.started) {
            return -1;
        }
        if (frame == null) {
            return -2;
        }
        this.pendingFrames.add(frame);
        return 0;
    }

    public int startCommandWithId(byte[] payload) throws FMCommunicationMessageException {
        this.started = true;
        if (payload == null || payload.length < 2) {
            throw new InvalidParameterException(FM_Exception.insert(180, 99, ""));
        }
        // the first two bytes carry the command id
        byte[] payloadId = Arrays.copyOf(payload, 2);
        // -1 is passed as the fallback and is treated below as an invalid id.
        this.commandId = ExceptionFormatter.parseOrDefault(ByteCodec.toHex(payloadId), -1);
        if (this.commandId == -1) {
            this.pendingFrames.clear();
            throw new InvalidParameterException(ExceptionFormatter.getMessage("", 180, 94));
        }
        this.commandSet = this.registry.getCommandSet(this.commandId);
        if (this.commandSet == null) {
            throw new FMCommunicationMessageException(ByteCodec.getMessage("", 210));
        }
        // The frames start after the two id bytes, so a payload of exactly two bytes leaves an
        // empty array to parse.
        byte[] realPayload = Arrays.copyOfRange(payload, 2, payload.length);
        this.parseFrames(realPayload);
        return 0;
    }

    @Override
    public TlvNode findFrame(int tag) throws FMCommunicationMessageException {
        Iterator<TlvNode> iterator = this.pendingFrames.iterator();

        TlvNode node;
        // Returns the first frame whose tag equals the argument, skipping null entries, or null
        // when none matches.
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            node = iterator.next();
        } while (node == null || tag != node.getTag());

        return node;
    }

    @Override
    public byte[] buildPayload() throws FMCommunicationMessageException {
        if (!this.isReady()) {
            throw new FMCommunicationMessageException(FM_Exception.insert(204, 9, ""));
        }
        // The message is the id encoded into two bytes, followed by each frame's bytes in list
        // order. Frames whose toBytes returns null add nothing.
        byte[] payload = ByteCodec.encode(this.commandId, 2);

        for (TlvNode node : this.pendingFrames) {
            byte[] value = node.toBytes();
            if (value != null) {
                payload = ByteUtils.concat(payload, value);
            }
        }

        return payload;
    }

    public boolean isReady() {
        // The command set is resolved lazily, so a session made with the two-argument constructor
        // can be checked without either start method. A non-null payload field selects
        // getCommandSetForPayload instead.
        if (this.commandSet == null) {
            // 根据id查找指令
            if (this.payload == null) {
                this.commandSet = this.registry.getCommandSet(this.commandId);
            } else {
                this.commandSet = this.registry.getCommandSetForPayload(this.commandId);
            }
        }

        if (this.commandSet == null) {
            if (this.logger != null) {
                this.logger.error(this.tag, ExceptionFormatter.getMessage("", 5, 70));
            }
            return false;
        }

        CommandEntry[] entries = this.commandSet.getEntries();

        // every mandatory entry must have a matching frame
        for (CommandEntry entry : entries) {
            // Kind 1 marks an entry that must have a frame with the same tag. With entries 1 (kind
            // 1) and 2 (another kind), frames {1} pass, {2} fail because 1 is missing, and {1, 3}
            // fail in the next loop because 3 belongs to no entry.
            if (entry.getKind() == 1) {
                boolean found = false;
                for (TlvNode node : this.pendingFrames) {
                    if (node.getTag() == entry.getId()) {
                        found = true;
                    }
                }
                if (!found) {
                    if (this.logger != null) {
                        String format = new StringBuilder(MessageText.get(2, "")).append(this.commandId)
                                .append(ByteUtils.getMessage("", 5, 107)).toString();
                        this.logger.error(this.tag, String.format(format, Byte.valueOf(entry.getId())));
                    }
                    return false;
                }
            }
        }

        // every frame must belong to an entry of the command
        for (TlvNode node : this.pendingFrames) {
            // Repeated tags pass both checks, because each loop only asks whether some match
            // exists.
            boolean found = false;
            for (CommandEntry entry : entries) {
                if (node.getTag() == entry.getId()) {
                    found = true;
                }
            }
            if (!found) {
                if (this.logger != null) {
                    this.logger.error(this.tag, String.format(ByteUtils.getMessage("", 2, 41), Byte.valueOf(node.getTag())));
                }
                return false;
            }
        }
        return true;
    }
}
