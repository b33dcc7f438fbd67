/*
 * Builds an order record from a TLV tree: parse reads the children of one node and routes each
 * child by its numeric tag to the matching setter, so fields whose tags are absent keep their
 * default values. A null node, or a node with no children, is logged under the BusinessOrder class
 * name and yields null instead of an exception. Only the amount, payload and order number can be
 * read back; the other fields are set but have no getters here.
 */
package speech.sdk;

import cn.com.fmsh.communication.message.exception.FMCommunicationMessageException;
import cn.com.fmsh.tsm.business.bean.BusinessOrder;
import cn.com.fmsh.tsm.business.enums.EnumOrderStatus;

public class BusinessOrderInfo
{
	private int version;

	private int amount;

	private String serial;

	private String sn;

	private String extra;

	private EnumOrderStatus status;

	private String orderNo;

	private byte[] payload;

	private byte[] signature;

	public void setVersion(int version)
	{
		this.version = version;
	}

	public void setAmount(int amount)
	{
		this.amount = amount;
	}

	public int getAmount()
	{
		return this.amount;
	}

	public void setSerial(String serial)
	{
		this.serial = serial;
	}

	public void setSn(String sn)
	{
		this.sn = sn;
	}

	public void setStatus(EnumOrderStatus status)
	{
		this.status = status;
	}

	public void setOrderNo(String orderNo)
	{
		this.orderNo = orderNo;
	}

	public void setPayload(byte[] payload)
	{
		this.payload = payload;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public String getOrderNo()
	{
		return orderNo;
	}

	public void setExtra(String extra)
	{
		this.extra = extra;
	}

	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}

	public static BusinessOrderInfo parse(TlvNode node)
			throws FMCommunicationMessageException
	{
		Logger3 logger = LoggerFactory.getInstance().getLogger();
		if (node == null)
		{
			if (logger != null)
				logger.log(
						BusinessOrder.class.getName(),
						ErrorText
								.getMessage(
										"",
										3, 105));
			return null;
		}

		TlvNode[] nodes = node.getChildren();
		if ((nodes == null) || (nodes.length < 1))
		{
			if (logger != null)
				logger.log(
						BusinessOrder.class.getName(),
						ErrorTextB
								.getMessage(
										"",
										5));
			return null;
		}
		BusinessOrderInfo info = new BusinessOrderInfo();
		// Children are handled in array order, so when a tag repeats, its last occurrence
		// overwrites the earlier ones; tags without a case are skipped silently.
		for (TlvNode child : nodes)
			switch (child.getTag())
			{
			case 18:
				info.setOrderNo(child.getString());
				break;
			case 21:
				info.setStatus(EnumOrderStatus.getOrderStatus4ID(child
						.getInt()));
				break;
			case 106:
				info.setPayload(child.getBytes());
				break;
			case 105:
				info.setSignature(child.getBytes());
				break;
			case 20:
				info.setSerial(child.getString());
				break;
			case 19:
				info.setSn(child.getString());
				break;
			case 13:
				info.setAmount(child.getInt());
				break;
			case 2:
				info.setExtra(child.getString());
				break;
			case 16:
				// Tags 106 and 16 both write payload, and tag 16 first passes its bytes through
				// ByteUtils.unwrap; if both appear, whichever comes later among the children wins.
				info.setPayload(ByteUtils.unwrap(child.getBytes()));
				break;
			}
		return info;
	}
}
