/*
 * Sends chat, group, channel and reply messages, queries and fetches a user's message history,
 * deletes sent messages and recommends a channel, each by posting a form-encoded body to a remote
 * service and reading back JSON. Every call takes the user number and AC value from the
 * UserInfoSingleton, pairs a fresh random KEY with a VC encoded from that key, URL-encodes each
 * field and posts through ACUtility.doHttpPost to one of four service URLs. The JsonNode methods
 * start from a fixed failure JSON and return it parsed when anything throws. The boolean methods
 * return false in that case or when the reply lacks IsSuccess. No state is kept between calls
 * apart from the shared user-info singleton.
 */
package com.welvebex.app.api;

import com.welvebex.app.WELVEBEXApplication;
import com.welvebex.app.cache.UserInfoSingleton;
import com.welvebex.app.data.ContactData;
import com.welvebex.app.data.MsgLogRecipientData;
import com.welvebex.app.util.ACUtility;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;

public class MessageService {
	/**
	 * Routes on the record's channel type to the matching builder: -1 reply, 0 normal chat, 1
	 * group chat, 2 private channel, 3 public channel. The caller gets back whatever JSON that
	 * builder parsed.
	 */
	public static JsonNode sendMessage(MsgLogRecipientData msgData)
	{
		JsonNode retNode = null;
		switch(msgData.getChannelType())
		{
		case -1:
			retNode = sendMessageForReplyMessage(msgData);
			break;
		case 0:
			retNode = sendMessageForNormalChat(msgData);
			break;
		case 1:
			retNode = sendMessageForGroupChat(msgData);
			break;
		case 2:
			retNode = sendMessageForPrivateChannel(msgData);
			break;
		case 3:
			retNode = sendMessageForPublicChannel(msgData);
			break;
		// Any other channel type, such as 4, sends nothing and returns Jackson's NullNode rather
		// than null, so callers can still call has() on the result.
		default:
			retNode = NullNode.getInstance();
			break;
		}
		return retNode;
	}
	
	//channelType=0
	private static JsonNode sendMessageForNormalChat(MsgLogRecipientData msgData)
	{
		// Assigned before the try so that an exception at any step, whether building the body or
		// posting it, leaves this failure reply in place, and the method still returns a parsed
		// object with IsSuccess false.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build recipients
			ArrayNode recipientArrayNode = ACUtility.getJsonMapper().createArrayNode();
			// A normal chat has exactly one recipient, taken from the record's mobile, so the
			// array always holds a single object.
			ObjectNode recipientNode = recipientArrayNode.addObject();
			recipientNode.put("Mobile", msgData.getMobile());
			recipientNode.put("Email", "");
			String recipientsJsonString = ACUtility.serializeJsonNode(recipientArrayNode);
			
			// Only if serialization produced text is the request built and posted; an empty result
			// skips the post and returns the failure JSON.
			if ( recipientsJsonString.length() > 0 )
			{
				//build VC
				String key = ACUtility.getRandomKey();
				// A new key is drawn for each request, and the same key is sent as KEY below, so
				// the pair must always be generated together in this order.
				String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
				//for http post data
				StringBuilder bodySB = new StringBuilder();
				// For this channel type AD, ChannelID and ChatID are sent as empty fields. Each
				// value is URL-encoded so that an & or = inside it cannot split or add form
				// fields.
				bodySB.append("ASK=sendMessage&ChannelType=0&AD=&ChannelID=&ChatID=&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
				bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
				bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
				bodySB.append("&BatchID=").append(ACUtility.urlEncode(msgData.getBatchID()));
				bodySB.append("&Content=").append(ACUtility.urlEncode(msgData.getContent()));
				bodySB.append("&Content2=").append(ACUtility.urlEncode(msgData.getContent2()));
				// Type is appended as returned by getMsgType, without URL-encoding, unlike every
				// other field.
				bodySB.append("&Type=").append(msgData.getMsgType());
				bodySB.append("&Recipients=").append(ACUtility.urlEncode(recipientsJsonString));
				
				// The server's raw reply replaces the failure JSON only when the post returns
				// without throwing.
				jsonString = ACUtility.doHttpPost(ACUtility.getMessageServiceV5UrlString(), bodySB.toString());
			}
		}catch(Exception e)
		{
			// The exception is only printed; the caller learns of the failure solely through the
			// fallback JSON returned below.
			e.printStackTrace();
		}
		
		// Parses either the server's reply or the fallback string, so callers handle both the same
		// way.
		return ACUtility.readJsonNode(jsonString);
	}
	
	//channelType=1
	private static JsonNode sendMessageForGroupChat(MsgLogRecipientData msgData)
	{
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build recipients
			ArrayNode recipientArrayNode = ACUtility.getJsonMapper().createArrayNode();
			// Recipients arrive as one semicolon-separated string: "0911;0922" gives two objects.
			// Java's split drops trailing empty pieces, so "0911;" gives one, but an empty string
			// gives one object with an empty Mobile.
			String[] mobiles = msgData.getChatRecipients().split(";");
			ObjectNode recipientNode;
			for ( String mobile : mobiles )
			{
				recipientNode = recipientArrayNode.addObject();
				recipientNode.put("Mobile", mobile);
				recipientNode.put("Email", "");
			}
			String recipientsJsonString = ACUtility.serializeJsonNode(recipientArrayNode);
			
			if ( recipientsJsonString.length() > 0 )
			{
				//build VC
				String key = ACUtility.getRandomKey();
				String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
				//for http post data
				StringBuilder bodySB = new StringBuilder();
				// Group chat leaves AD and ChannelID empty and sends the ChatID from the record
				// instead.
				bodySB.append("ASK=sendMessage&ChannelType=1&AD=&ChannelID=&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
				bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
				bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
				bodySB.append("&ChatID=").append(ACUtility.urlEncode(msgData.getChatID()));
				bodySB.append("&BatchID=").append(ACUtility.urlEncode(msgData.getBatchID()));
				bodySB.append("&Content=").append(ACUtility.urlEncode(msgData.getContent()));
				bodySB.append("&Content2=").append(ACUtility.urlEncode(msgData.getContent2()));
				bodySB.append("&Type=").append(msgData.getMsgType());
				bodySB.append("&Recipients=").append(ACUtility.urlEncode(recipientsJsonString));
				
				jsonString = ACUtility.doHttpPost(ACUtility.getMessageServiceV5UrlString(), bodySB.toString());
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ACUtility.readJsonNode(jsonString);
	}
	
	//channelType=2
	private static JsonNode sendMessageForPrivateChannel(MsgLogRecipientData msgData)
	{
		// Private channel posts go out whatever the recipients, so there is no recipient array and
		// no length check before the post.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			// ChatID and Recipients are sent empty; the target is named only by ChannelID.
			bodySB.append("ASK=sendMessage&ChannelType=2&AD=&ChatID=&Recipients=&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&ChannelID=").append(ACUtility.urlEncode(msgData.getChannelID()));
			bodySB.append("&BatchID=").append(ACUtility.urlEncode(msgData.getBatchID()));
			bodySB.append("&Content=").append(ACUtility.urlEncode(msgData.getContent()));
			bodySB.append("&Content2=").append(ACUtility.urlEncode(msgData.getContent2()));
			bodySB.append("&Type=").append(msgData.getMsgType());
				
			jsonString = ACUtility.doHttpPost(ACUtility.getMessageServiceV5UrlString(), bodySB.toString());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ACUtility.readJsonNode(jsonString);
	}
	
	//channelType=3
	private static JsonNode sendMessageForPublicChannel(MsgLogRecipientData msgData)
	{
		// Public channel messages may name one recipient; when none is found, Recipients is still
		// sent, as an empty string.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try{
			String recipientsJsonString = "";
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build recipients
			if ( msgData.getChatRecipients().length() > 0 )
			{
				
				// For this channel type the chat-recipients field holds JSON text, not a semicolon
				// list, and only its Mobile member is read.
				JsonNode targetNode = ACUtility.readJsonNode(msgData.getChatRecipients());
				if ( targetNode.has("Mobile") )
				{
					String targetMobile = targetNode.get("Mobile").asText();
					
					// A Mobile that is present but empty is treated the same as a missing one,
					// leaving recipientsJsonString empty.
					if ( targetMobile.length() > 0 )
					{
						ArrayNode recipientArrayNode = ACUtility.getJsonMapper().createArrayNode();
						ObjectNode recipientNode = recipientArrayNode.addObject();
						recipientNode.put("Mobile", targetMobile);
						recipientNode.put("Email", "");
						recipientsJsonString = ACUtility.serializeJsonNode(recipientArrayNode);
					}
				}
			}
			
				//build VC
				String key = ACUtility.getRandomKey();
				// Unlike the normal and group builders, this post is made whether or not a
				// recipient was found.
				String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
				//for http post data
				StringBuilder bodySB = new StringBuilder();
				bodySB.append("ASK=sendMessage&ChannelType=3&ChatID=&ChannelID=&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
				bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
				bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
				// The record's mobile value is sent as AD here, where other channel types send AD
				// empty.
				bodySB.append("&AD=").append(ACUtility.urlEncode(msgData.getMobile()));
				bodySB.append("&BatchID=").append(ACUtility.urlEncode(msgData.getBatchID()));
				bodySB.append("&Content=").append(ACUtility.urlEncode(msgData.getContent()));
				bodySB.append("&Content2=").append(ACUtility.urlEncode(msgData.getContent2()));
				bodySB.append("&Type=").append(msgData.getMsgType());
				bodySB.append("&Recipients=").append(ACUtility.urlEncode(recipientsJsonString));
				
				jsonString = ACUtility.doHttpPost(ACUtility.getMessageServiceV5UrlString(), bodySB.toString());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ACUtility.readJsonNode(jsonString);
	}
	
	//channelType=-1
	private static JsonNode sendMessageForReplyMessage(MsgLogRecipientData msgData)
	{
		// Replies use a different ASK, replyMessage, on the same V5 message service, and send no
		// recipient list.
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			// Permission is always sent as 0 and AD and ChannelID as empty fields.
			bodySB.append("ASK=replyMessage&Permission=0&ChannelType=-1&AD=&ChannelID=&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			// The parent batch for a reply is read from the record's channel ID field, so callers
			// must store it there before calling.
			bodySB.append("&ParentBatchID=").append(ACUtility.urlEncode(msgData.getChannelID()));
			bodySB.append("&BatchID=").append(ACUtility.urlEncode(msgData.getBatchID()));
			bodySB.append("&Content=").append(ACUtility.urlEncode(msgData.getContent()));
			bodySB.append("&Content2=").append(ACUtility.urlEncode(msgData.getContent2()));
			bodySB.append("&Type=").append(msgData.getMsgType());
				
			jsonString = ACUtility.doHttpPost(ACUtility.getMessageServiceV5UrlString(), bodySB.toString());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ACUtility.readJsonNode(jsonString);
	}
	
	/**
	 * Posts a notifyMessage request to the separate Facebook service URL with just the content
	 * pair and type; no batch ID or recipients are sent. Returns the parsed reply or the failure
	 * JSON.
	 */
	public static JsonNode sendMessageToFacebook(MsgLogRecipientData msgData)
	{
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=notifyMessage&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&Content=").append(ACUtility.urlEncode(msgData.getContent()));
			bodySB.append("&Content2=").append(ACUtility.urlEncode(msgData.getContent2()));
			bodySB.append("&Type=").append(msgData.getMsgType());
				
			jsonString = ACUtility.doHttpPost(ACUtility.getFacebookServiceUrlString(), bodySB.toString());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
			
		return ACUtility.readJsonNode(jsonString);
	}
	
	/**
	 * Asks the historical log service whether the channel owner's log for AD holds entries
	 * relative to the given batch and create time. The answer is the reply's IsSuccess; any
	 * exception or a missing IsSuccess gives false.
	 */
	public static boolean checkHasOrderMsgForMyChannel(String adNo, String batchID, String createTime)
	{
		boolean isHasOrderMsg = false;
		
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=isHaveHistoricalLogsByChannelOwner&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
			bodySB.append("&BID=").append(ACUtility.urlEncode(batchID));
			// createTime is reformatted to the 14-digit yyyyMMddHHmmss pattern before encoding, so
			// it must be in a form getFormatedDateString accepts.
			bodySB.append("&CT=").append(ACUtility.urlEncode(ACUtility.getFormatedDateString(createTime, "yyyyMMddHHmmss")));
				
			String jsonString = ACUtility.doHttpPost(ACUtility.getHistoricallogServiceUrlString(), bodySB.toString());
			JsonNode resultNode = ACUtility.readJsonNode(jsonString);
			
			// Without this check a reply lacking IsSuccess would make get() return null and the
			// next line throw; it would still end as false, but through the catch.
			if ( resultNode.has("IsSuccess") )
			{
				// asBoolean(false) turns a JSON true into true; a text value such as "yes" or a
				// null node falls back to false.
				isHasOrderMsg = resultNode.get("IsSuccess").asBoolean(false);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return isHasOrderMsg;
	}
	
	/**
	 * Fetches the channel owner's historical log entries for AD, batch and create time, the same
	 * parameters as the check above. Returns the parsed reply, or the failure JSON on any
	 * exception.
	 */
	public static JsonNode getOrderMsgForMyChannel(String adNo, String batchID, String createTime)
	{
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=getHistoricalLogsByChannelOwner&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
			bodySB.append("&BID=").append(ACUtility.urlEncode(batchID));
			bodySB.append("&CT=").append(ACUtility.urlEncode(ACUtility.getFormatedDateString(createTime, "yyyyMMddHHmmss")));
				
			// The historical log service URL, not the message service, handles every check and
			// fetch in this group.
			jsonString = ACUtility.doHttpPost(ACUtility.getHistoricallogServiceUrlString(), bodySB.toString());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ACUtility.readJsonNode(jsonString);
	}
	
	/**
	 * Subscriber-side counterpart of the channel-owner check: same fields and same
	 * false-on-failure rule, but ASK names the subscriber query.
	 */
	public static boolean checkHasOrderMsgForChannel(String adNo, String batchID, String createTime)
	{
		boolean isHasOrderMsg = false;
		
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			// Only the ASK value differs from the channel-owner check; AD, BID and CT are built
			// the same way.
			bodySB.append("ASK=isHaveHistoricalLogsBySubscriber&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
			bodySB.append("&BID=").append(ACUtility.urlEncode(batchID));
			bodySB.append("&CT=").append(ACUtility.urlEncode(ACUtility.getFormatedDateString(createTime, "yyyyMMddHHmmss")));
				
			String jsonString = ACUtility.doHttpPost(ACUtility.getHistoricallogServiceUrlString(), bodySB.toString());
			JsonNode resultNode = ACUtility.readJsonNode(jsonString);
			
			if ( resultNode.has("IsSuccess") )
			{
				isHasOrderMsg = resultNode.get("IsSuccess").asBoolean(false);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		return isHasOrderMsg;
	}
	
	/**
	 * Subscriber-side fetch of historical log entries, returning the parsed reply or the failure
	 * JSON.
	 */
	public static JsonNode getOrderMsgForChannel(String adNo, String batchID, String createTime)
	{
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			// Pairs with isHaveHistoricalLogsBySubscriber: the same AD, BID and CT sent here fetch
			// the entries that check reported.
			bodySB.append("ASK=getHistoricalLogsBySubscriber&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
			bodySB.append("&BID=").append(ACUtility.urlEncode(batchID));
			bodySB.append("&CT=").append(ACUtility.urlEncode(ACUtility.getFormatedDateString(createTime, "yyyyMMddHHmmss")));
				
			jsonString = ACUtility.doHttpPost(ACUtility.getHistoricallogServiceUrlString(), bodySB.toString());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ACUtility.readJsonNode(jsonString);
	}
	
	//for normal chat
	public static boolean checkHasOrderMsgForNormal(String mobile, String batchID, String createTime)
	{
		// Starts false so that any exception, or a reply lacking IsSuccess, reports no history.
		boolean isHasOrderMsg = false;
		
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=isHaveMyHistoricalLogs&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			// Normal chat history is keyed by a mobile sent as ML instead of an AD value.
			bodySB.append("&ML=").append(ACUtility.urlEncode(mobile));
			bodySB.append("&BID=").append(ACUtility.urlEncode(batchID));
			bodySB.append("&CT=").append(ACUtility.urlEncode(ACUtility.getFormatedDateString(createTime, "yyyyMMddHHmmss")));
			
			String jsonString = ACUtility.doHttpPost(ACUtility.getHistoricallogServiceUrlString(), bodySB.toString());
			JsonNode resultNode = ACUtility.readJsonNode(jsonString);
			
			if ( resultNode.has("IsSuccess") )
			{
				isHasOrderMsg = resultNode.get("IsSuccess").asBoolean(false);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return isHasOrderMsg;
	}
	
	/**
	 * Fetches normal-chat history for a mobile, batch and create time, returning the parsed reply
	 * or the failure JSON.
	 */
	public static JsonNode getOrderMsgForNormal(String mobile, String batchID, String createTime)
	{
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			// Uses the same ML, BID and CT fields as the matching isHaveMyHistoricalLogs check.
			bodySB.append("ASK=getMyHistoricalLogs&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&ML=").append(ACUtility.urlEncode(mobile));
			bodySB.append("&BID=").append(ACUtility.urlEncode(batchID));
			bodySB.append("&CT=").append(ACUtility.urlEncode(ACUtility.getFormatedDateString(createTime, "yyyyMMddHHmmss")));
				
			jsonString = ACUtility.doHttpPost(ACUtility.getHistoricallogServiceUrlString(), bodySB.toString());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ACUtility.readJsonNode(jsonString);
	}
	
	//for group message
	public static boolean checkHasOrderMsgForGroup(String chatID, String batchID, String createTime)
	{
		// Group-chat check: reports the reply's IsSuccess, or false on any exception or when
		// IsSuccess is missing.
		boolean isHasOrderMsg = false;
		
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=isHaveMyHistoricalLogsByGroup&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			// Group history is keyed by the chat ID, sent as CID.
			bodySB.append("&CID=").append(ACUtility.urlEncode(chatID));
			bodySB.append("&BID=").append(ACUtility.urlEncode(batchID));
			bodySB.append("&CT=").append(ACUtility.urlEncode(ACUtility.getFormatedDateString(createTime, "yyyyMMddHHmmss")));
			
			String jsonString = ACUtility.doHttpPost(ACUtility.getHistoricallogServiceUrlString(), bodySB.toString());
			JsonNode resultNode = ACUtility.readJsonNode(jsonString);
			
			if ( resultNode.has("IsSuccess") )
			{
				isHasOrderMsg = resultNode.get("IsSuccess").asBoolean(false);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return isHasOrderMsg;
	}
	
	/**
	 * Fetches group-chat history by chat ID, batch and create time, returning the parsed reply or
	 * the failure JSON.
	 */
	public static JsonNode getOrderMsgForGroup(String chatID, String batchID, String createTime)
	{
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			// Only the ASK value differs from the group check above; CID, BID and CT are built the
			// same way.
			bodySB.append("ASK=getMyHistoricalLogsByGroup&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&CID=").append(ACUtility.urlEncode(chatID));
			bodySB.append("&BID=").append(ACUtility.urlEncode(batchID));
			bodySB.append("&CT=").append(ACUtility.urlEncode(ACUtility.getFormatedDateString(createTime, "yyyyMMddHHmmss")));
				
			jsonString = ACUtility.doHttpPost(ACUtility.getHistoricallogServiceUrlString(), bodySB.toString());
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ACUtility.readJsonNode(jsonString);
	}
	
	/**
	 * Deletes the batch the channel owner sent on channel AD; returns the reply's IsSuccess, or
	 * false on any exception or missing flag.
	 */
	public static boolean deleteMessageForMyChannelSendMessage(String adNo, String batchID)
	{
		boolean isSuccess = false;
		
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			bodySB.append("ASK=deleteMessageByChannelOwner&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
			bodySB.append("&BID=").append(ACUtility.urlEncode(batchID));
				
			// Deletes go to the plain message service URL, not the V5 one used for sending.
			String jsonString = ACUtility.doHttpPost(ACUtility.getMessageServiceUrlString(), bodySB.toString());
			JsonNode resultNode = ACUtility.readJsonNode(jsonString);
			
			if ( resultNode.has("IsSuccess") )
			{
				isSuccess = resultNode.get("IsSuccess").asBoolean(false);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
				
		return isSuccess;
	}
	
	/**
	 * Subscriber-side delete of a batch on channel AD, with the same false-on-failure rule as the
	 * owner delete.
	 */
	public static boolean deleteMessageForChannelSendMessage(String adNo, String batchID)
	{
		boolean isSuccess = false;
		
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			// Differs from the owner delete only in the ASK value.
			bodySB.append("ASK=deleteMessageBySubscriber&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
			bodySB.append("&BID=").append(ACUtility.urlEncode(batchID));
				
			String jsonString = ACUtility.doHttpPost(ACUtility.getMessageServiceUrlString(), bodySB.toString());
			JsonNode resultNode = ACUtility.readJsonNode(jsonString);
			
			if ( resultNode.has("IsSuccess") )
			{
				isSuccess = resultNode.get("IsSuccess").asBoolean(false);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
				
		return isSuccess;
	}
	
	/**
	 * Deletes a normal-chat batch identified by batch ID alone; no AD or mobile is sent.
	 */
	public static boolean deleteMessageForNormal(String batchID)
	{
		boolean isSuccess = false;
		
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build VC
			String key = ACUtility.getRandomKey();
			String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
			//for http post data
			StringBuilder bodySB = new StringBuilder();
			// The body carries only the auth fields and BID.
			bodySB.append("ASK=deleteMessage&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
			bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
			bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
			bodySB.append("&BID=").append(ACUtility.urlEncode(batchID));
				
			String jsonString = ACUtility.doHttpPost(ACUtility.getMessageServiceUrlString(), bodySB.toString());
			JsonNode resultNode = ACUtility.readJsonNode(jsonString);
			
			if ( resultNode.has("IsSuccess") )
			{
				isSuccess = resultNode.get("IsSuccess").asBoolean(false);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
				
		return isSuccess;
	}
	
	/**
	 * Sends a channel recommendation for AD to each contact in the list, one recipient object per
	 * contact. A null list throws inside the try and returns the failure JSON.
	 */
	public static JsonNode recommendChannel(String adNo, ArrayList<ContactData> contactList)
	{
		String jsonString = "{\"IsSuccess\":false, \"Description\":\"Connection Fail!\"}";
		try{
			UserInfoSingleton userInfo = WELVEBEXApplication.getUserInfoSingletonInstance();
			
			//build recipients
			ArrayNode recipientArrayNode = ACUtility.getJsonMapper().createArrayNode();
			ObjectNode recipientNode;
			// Duplicate contacts are not merged, so a mobile listed twice is sent twice.
			for ( ContactData contact : contactList )
			{
				recipientNode = recipientArrayNode.addObject();
				recipientNode.put("Mobile", contact.getMobile());
				recipientNode.put("Email", "");
			}
			
			String recipientsJsonString = ACUtility.serializeJsonNode(recipientArrayNode);
			// As in the chat builders, the post is skipped and the failure JSON returned if
			// serialization yields an empty string.
			if ( recipientsJsonString.length() > 0 )
			{
				//build VC
				String key = ACUtility.getRandomKey();
				String vc = ACUtility.getEncodeVC(userInfo.getUserNo(), key);
				
				//for http post data
				StringBuilder bodySB = new StringBuilder();
				bodySB.append("ASK=recommendChannel&AC=").append(ACUtility.urlEncode(userInfo.getAuthCode()));
				bodySB.append("&KEY=").append(ACUtility.urlEncode(key));
				bodySB.append("&VC=").append(ACUtility.urlEncode(vc));
				bodySB.append("&AD=").append(ACUtility.urlEncode(adNo));
				// The sender's nickname comes from the user-info singleton, not from any argument.
				bodySB.append("&NickName=").append(ACUtility.urlEncode(userInfo.getNickname()));
				bodySB.append("&Recipients=").append(ACUtility.urlEncode(recipientsJsonString));
				
				// Like the deletes, recommendations go to the plain message service URL.
				jsonString = ACUtility.doHttpPost(ACUtility.getMessageServiceUrlString(), bodySB.toString());
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Returns the server reply parsed, or the failure JSON when the post was skipped or threw.
		return ACUtility.readJsonNode(jsonString);
	}
}
