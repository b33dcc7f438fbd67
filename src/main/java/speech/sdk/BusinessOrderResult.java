/*
 * Builds a result object from a TLV node by walking its direct children and dispatching on each
 * child's tag. One tag sets the return code, two tags carry nested lists of orders and order
 * infos, and the others set code, message, status, load type and data. Unknown tags are skipped. A
 * repeated scalar tag overwrites the earlier value, while a repeated list tag appends. parse
 * returns null for a null node or a node without children. Orders and children are kept in lists
 * and handed out as new arrays.
 */
package speech.sdk;

import cn.com.fmsh.communication.message.exception.FMCommunicationMessageException;
import cn.com.fmsh.tsm.business.bean.BusinessOrder;
import cn.com.fmsh.tsm.business.enums.EnumBusinessOrderLoadType;
import cn.com.fmsh.tsm.business.enums.EnumOrderStatus;

import java.util.ArrayList;
import java.util.List;

public class BusinessOrderResult {
    /**
     * Neither list holds null, because addOrder and addChild drop nulls.
     */
    private List<BusinessOrder> orders = new ArrayList();
    private List<BusinessOrderInfo> children = new ArrayList();
    private EnumBusinessOrderLoadType loadType;
    private EnumOrderStatus status;
    private String code;
    private String message;
    private byte[] data;
    /**
     * Stays 0 when no return-code tag is present.
     */
    private int retCode;

    public BusinessOrderResult() {}

    public static BusinessOrderResult parse(TlvNode node)
            throws FMCommunicationMessageException
    {
        if (node == null) {
            return null;
        }
        TlvNode[] nodes = node.getChildren();
        // A node without children yields null rather than an empty result.
        if ((nodes == null) || (nodes.length < 1)) {
            return null;
        }
        BusinessOrderResult result = new BusinessOrderResult();
        TlvNode[] items = nodes;int count = nodes.length;
        for (int i = 0; i < count; i++)
        {
            TlvNode subNode = items[i];
            // Tags are matched as they stand. The default label sits mid-switch but still catches
            // only unlisted tags, since Java matches case labels regardless of order, and its
            // break keeps it from falling into the next case.
            switch (subNode.getTag())
            {
                case 105:
                    result.setRetCode(subNode.getIntValue());
                    break;
                case 27:
                    TlvNode[] nodes2 = subNode.getChildren();
                    // A missing or empty child list adds nothing; each child is converted on its
                    // own and null results are skipped.
                    if ((nodes2 != null) && (nodes2.length > 0)) {
                        TlvNode[] orderNodes = nodes2;int orderCount = nodes2.length;
                        for (int k = 0; k < orderCount; k++)
                        {
                            TlvNode subNode2 = orderNodes[k];
                            BusinessOrder order = BusinessOrder.fromTag(subNode2);
                            if (order != null) {
                                result.addOrder(order);
                            }
                        }
                    }
                    break;
                case 100:
                    TlvNode[] nodes3 = subNode.getChildren();
                    if ((nodes3 != null) && (nodes3.length > 0)) {
                        TlvNode[] infoNodes = nodes3;int infoCount = nodes3.length;
                        for (int index = 0; index < infoCount; index++)
                        {
                            TlvNode subNode3 = infoNodes[index];
                            BusinessOrderInfo orderInfo = BusinessOrderInfo.parse(subNode3);
                            if (orderInfo != null) {
                                result.addChild(orderInfo);
                            }
                        }
                    }
                    break;
                case 19:
                    result.setCode(subNode.getStringValue());
                    break;
                case 20:
                    result.setMessage(subNode.getStringValue());
                    break;
                case 21:
                    // Status and load type are looked up from the node's numeric value rather than
                    // its int value.
                    EnumOrderStatus status = EnumOrderStatus.getOrderStatus4ID(subNode.getNumber());
                    result.setStatus(status);

                    break;
                default:
                    break;
                case -55:
                    result.setLoadType(EnumBusinessOrderLoadType.getBusinessOrderLoadType4ID(subNode.getNumber()));
                    break;
                case 16:
                    // This is the last case, so the missing break has no effect; the integer value
                    // is stored as bytes through ByteUtils.intToBytes.
                    result.setData(ByteUtils.intToBytes(subNode.getIntValue()));
            }
        }
        return result;
    }

    public void setRetCode(int retCode)
    {
        this.retCode = retCode;
    }

    public void addOrder(BusinessOrder order)
    {
        if (order != null) {
            this.orders.add(order);
        }
    }

    public void setLoadType(EnumBusinessOrderLoadType loadType)
    {
        this.loadType = loadType;
    }

    public void setStatus(EnumOrderStatus status)
    {
        this.status = status;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void addChild(BusinessOrderInfo child)
    {
        if (child != null) {
            this.children.add(child);
        }
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public byte[] getData()
    {
        // Returns the stored array itself, so changes made by the caller show in this object.
        return this.data;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public BusinessOrder[] getOrders()
    {
        // Each call builds a new array from the list; the array is empty when nothing was parsed.
        return this.orders.toArray(new BusinessOrder[0]);
    }

    public BusinessOrderInfo[] getChildren()
    {
        return this.children.toArray(new BusinessOrderInfo[0]);
    }
}
