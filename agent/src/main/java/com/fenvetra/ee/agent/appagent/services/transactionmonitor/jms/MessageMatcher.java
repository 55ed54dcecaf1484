/*
 * Decides whether a captured JMS message satisfies a message match rule from a transaction
 * definition. matchPayLoad casts the payload and rule, then calls matchMessage. matchMessage runs
 * five checks in a fixed order (correlation ID, destination type, destination name, message
 * properties, message contents) and stops at the first that fails. Each check passes when the rule
 * leaves its part null, and sets a shared ADBoolean when a criterion it tested succeeds; that flag
 * is the final answer. Any exception thrown during the checks becomes a non-match.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MapMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.TextMessage;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.JMSPropertyType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessagePropertyMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.PropertyMatchType;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;

/**
 * The only field is the static logger; the match flag is created per call, so results never carry
 * over from one message to the next.
 */
public class MessageMatcher implements IMatchPointRuleMatcher
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.MessageMatcher");
    @Override
    public TransactionMatchType matchPayLoad(IMatchPointPayload payLoad, IMatchPointRule matchRule, String definitionName, boolean isExcludeRule)
    {
        ADBoolean match = new ADBoolean(false);
        // The casts sit outside matchMessage's try block. A payload that is not a JavaJMSMessage,
        // or a rule that is not a MessageMatchRule, therefore throws ClassCastException to the
        // caller instead of yielding NO_MATCH.
        return matchMessage((JavaJMSMessage) payLoad, (MessageMatchRule)matchRule, match) ? TransactionMatchType.MATCH : TransactionMatchType.NO_MATCH;
    }
    
    /**
     * Returns false as soon as one check fails; otherwise returns the flag. matchMessageProperties
     * sets the flag whenever it passes, even with no property criteria, so a message that clears
     * every check always returns true, and a rule with every part null matches any message.
     */
    public boolean matchMessage(JavaJMSMessage jmsMessage,
                              MessageMatchRule messageMatchRule,
                              ADBoolean match)
    {
    	try
    	{
	        if (logger.isDebugEnabled())
	        		logger.debug("matching jms message");
	        if (!matchCorrelationID(jmsMessage, messageMatchRule,  match))
	          return false;
	
	        if (!matchDestinationType(jmsMessage, messageMatchRule,  match))
	          return false;
	
	        if (!matchDestinationName(jmsMessage, messageMatchRule,  match))
	          return false;
	
	        if (!matchMessageProperties(jmsMessage, messageMatchRule,  match))
	          return false;
	
	        if (!matchMessageContents(jmsMessage, messageMatchRule,  match))
	          return false;
    	}
    	catch (Exception e)
    	{
    		if(logger.isDebugEnabled())
    			logger.debug("match failed for message");
    		return false;
    	}

        if(logger.isDebugEnabled())
        		logger.debug("matched for message , returning "+ match.get());
    	return match.get();
    }
    
    /**
     * Skipped when the rule has no correlation ID criterion; otherwise the message's correlation
     * ID must satisfy the rule's pattern through matchString, and a pass sets the flag.
     */
    private boolean matchCorrelationID(JavaJMSMessage jmsMessage, MessageMatchRule messageMatchRule, ADBoolean match)
    {
        if (messageMatchRule.getJmsCorrelationID() != null) {
          if(logger.isDebugEnabled())
        	  logger.debug("matching correlation ID [" + messageMatchRule.getJmsCorrelationID().getMatchPattern() + " with -" + jmsMessage.getJmsCorrelationID());
          if (!messageMatchRule.getJmsCorrelationID().matchString(jmsMessage.getJmsCorrelationID())) {
            return false;
          }
          match.set(true);
          if(logger.isDebugEnabled())
        	  logger.debug("matches jms correlation id " + jmsMessage.getJmsCorrelationID());
        }
        return true;
    }

    /**
     * Whenever the rule names a destination, its destination type is compared with the message's
     * using !=, even if the rule only cares about the name. A message whose destination type
     * differs fails here before the name is looked at.
     */
    private boolean matchDestinationType(JavaJMSMessage jmsMessage, MessageMatchRule messageMatchRule, ADBoolean match)
    {
        if (messageMatchRule.getDestination() != null) {
          if(logger.isDebugEnabled())
            logger.debug("matching destination type[" + messageMatchRule.getDestination().getDestinationType() + " with -" + jmsMessage.getDestination().getType());
          if (messageMatchRule.getDestination().getDestinationType() != jmsMessage.getDestination().getType()) {
            return false;
          }

          match.set(true);
          if(logger.isDebugEnabled())
        	  logger.debug("matches jms destination " + jmsMessage.getDestination().getType());
        }
        return true;
    }

    /**
     * Runs only when the rule has both a destination and destination name data, then applies that
     * data's matchString to the message's destination name.
     */
    private boolean matchDestinationName(JavaJMSMessage jmsMessage, MessageMatchRule messageMatchRule, ADBoolean match)
    {
        if ((messageMatchRule.getDestination() != null) && (messageMatchRule.getDestination().getDestinationNameData() != null)) {
          if(logger.isDebugEnabled())
        	  logger.debug("matching destination name[" + messageMatchRule.getDestination().getDestinationNameData() + " with -" + jmsMessage.getDestination().getDestinationName());
          if (!messageMatchRule.getDestination().getDestinationNameData().matchString(jmsMessage.getDestination().getDestinationName())) {
            return false;
          }

          match.set(true);
          if(logger.isDebugEnabled())
        	  logger.debug("matches destination name "+ jmsMessage.getDestination().getDestinationName());
        }
        return true;
    }

    
    /**
     * Walks every property criterion and fails on the first one not met. CHECK_FOR_EXISTENCE needs
     * the property present, COMPARE_VALUE needs matchProperty to succeed, and
     * CHECK_FOR_NON_EXISTENCE needs it absent; any other match type is passed over. Example:
     * criteria [exists "a", not-exists "b"] against a message carrying both a and b pass the first
     * and return false on the second.
     */
    private boolean matchMessageProperties(JavaJMSMessage jmsMessage, MessageMatchRule messageMatchRule, ADBoolean match)
    {
        if (messageMatchRule.getMessageProperties() != null)
        {
          MessagePropertyMatchData[] messageProperties = messageMatchRule.getMessageProperties();
          int length = messageProperties.length;
          for (int i = 0; i < length; i++) {
            MessagePropertyMatchData messageMatchData = messageProperties[i];
            // Reset for each criterion; what true means depends on the match type, so the decision
            // below reads it together with getMatchType().
            boolean matchCondition = false;
            if(logger.isDebugEnabled())
              logger.debug("matching message properties [" + messageMatchData.getMatchType() + "] - name -" + messageMatchData.getName());
            PropertyMatchType pmt = messageMatchData.getMatchType();
            switch (pmt) {
            case CHECK_FOR_EXISTENCE:
              if(jmsMessage.propertyExists(messageMatchData.getName()))
              {
                if(logger.isDebugEnabled())
                  logger.debug("property exists for message property");
                matchCondition = true;
              }

              break;
            case CHECK_FOR_NON_EXISTENCE:
              // matchCondition here means the property is present, which fails the rule
              if(jmsMessage.propertyExists(messageMatchData.getName()))
                matchCondition = true;
              break;
            case COMPARE_VALUE:
              if (matchProperty(messageMatchData, jmsMessage))
              {
                if(logger.isDebugEnabled())
                  logger.debug("matchCondition property succeeded");
                matchCondition = true;
              }

              break;
            default:
            }

            // Fails when a positive check, either existence or value comparison, did not succeed.
            if (((messageMatchData.getMatchType() == PropertyMatchType.CHECK_FOR_EXISTENCE) && (!(matchCondition))) || ((messageMatchData.getMatchType() == PropertyMatchType.COMPARE_VALUE) && (!(matchCondition))))
            {
              if(logger.isDebugEnabled())
                logger.debug("matchCondition failed for message property");
              return false;
            }if ((messageMatchData.getMatchType() != PropertyMatchType.CHECK_FOR_NON_EXISTENCE) || (!(matchCondition)))

              continue;
            logger.debug("no Param Non Match - > non existence...");
            return false;
          }
        }

        // Reached once all criteria pass, including when the array is null or empty, so a passing
        // property check always marks the message as matched.
        match.set(true);

        return true;
    }

    /**
     * When the rule has a content part, the message type must equal the rule's. TEXT bodies are
     * then matched with matchString and MAP bodies by item criteria. For any other type, the type
     * equality alone passes, without setting the flag.
     */
    private boolean matchMessageContents(JavaJMSMessage jmsMessage, MessageMatchRule messageMatchRule, ADBoolean match)
    {
        if (messageMatchRule.getMessageContent() != null)
        {
          if(logger.isDebugEnabled())
            logger.debug("message content matching");
          if (messageMatchRule.getMessageContent().getMessageMatchType() != jmsMessage.getMessageType()) {
            return false;
          }
          if (jmsMessage.getMessageType() == MessageType.TEXT) {
            // Relies on a TEXT message type implying a TextMessage instance; if it does not, the
            // ClassCastException is caught in matchMessage and reported as no match.
            TextMessage textMessage = (TextMessage)jmsMessage;
            if(logger.isDebugEnabled())
              logger.debug("message content matching - text message -" + messageMatchRule.getMessageContent().getTextMessageMatchData() + "- with " + textMessage.getText());
            if (!messageMatchRule.getMessageContent().getTextMessageMatchData().matchString(textMessage.getText())) {
              return false;
            }
            if(logger.isDebugEnabled())
              logger.debug("Text message content matched -" + textMessage.getText());
            match.set(true);
          }
          if (jmsMessage.getMessageType() == MessageType.MAP) {
            if (!matchMapMessageProperties(jmsMessage, messageMatchRule,match))
              return false;
          }
        }
        return true;
    }

    /**
     * Applies the same criterion rules as matchMessageProperties to map items, but sets the flag
     * per passing criterion. Null or empty map data, or only unrecognised match types, therefore
     * pass without marking a match.
     */
    private boolean matchMapMessageProperties(JavaJMSMessage message, MessageMatchRule messageMatchRule, ADBoolean match)
    {
      MapMessage mapMessage = (MapMessage)message;

      if (messageMatchRule.getMessageContent().getMapMessageMatchData() != null) {
        MessagePropertyMatchData[] mapMessageMatchDataArray;
        int length = (mapMessageMatchDataArray = messageMatchRule.getMessageContent().getMapMessageMatchData()).length;
        for (int i = 0; i < length; i++) {
          MessagePropertyMatchData mapMessageMatchData = mapMessageMatchDataArray[i];
          if(logger.isDebugEnabled())
            logger.debug("matching message properties [" + mapMessageMatchData.getMatchType());
          boolean matchInternal = false;
          PropertyMatchType pmt = mapMessageMatchData.getMatchType();
          switch (pmt) {
          case CHECK_FOR_EXISTENCE:
            if(mapMessage.itemExists(mapMessageMatchData.getName())) {
              if(logger.isDebugEnabled())
                logger.debug("map message has property [" + mapMessageMatchData.getName());
              matchInternal = true;
            }
            break;
          case CHECK_FOR_NON_EXISTENCE:
            if(mapMessage.itemExists(mapMessageMatchData.getName()))
              matchInternal = true;
            break;
            case COMPARE_VALUE:
            if(matchMapMessageItem(mapMessageMatchData, mapMessage))
            {
              if(logger.isDebugEnabled())
                logger.debug("map message matches property value for[" + mapMessageMatchData.getName());
              matchInternal = true;
            }
            break;
            default:
          }

          if ((mapMessageMatchData.getMatchType() == PropertyMatchType.CHECK_FOR_EXISTENCE) || (mapMessageMatchData.getMatchType() == PropertyMatchType.COMPARE_VALUE))
          {
            if (!(matchInternal))
              return false;
            match.set(true);
          }
          if(mapMessageMatchData.getMatchType() == PropertyMatchType.CHECK_FOR_NON_EXISTENCE)
          {
            if (matchInternal)
              return false;
            match.set(true);
          }
        }
      }
      return true;
    }
    
    /**
     * Parses the rule's pattern text as the declared property type and compares it with the typed
     * property read from the message. Only STRING uses matchString; the other types need exact
     * equality. So pattern "42" with INT matches an int property of 42, while "42.0" with INT
     * throws NumberFormatException, which matchMessage turns into no match.
     */
    private boolean matchProperty(MessagePropertyMatchData messageMatchData, JavaJMSMessage jmsMessage)
    {
      String propertyKey = messageMatchData.getName();
      JMSPropertyType jmsPropertyType = messageMatchData.getType();
      switch (jmsPropertyType) {
      case BOOLEAN:
        // Boolean.parseBoolean yields true only for "true", ignoring case, so any other pattern
        // text compares as false.
        return (Boolean.parseBoolean(messageMatchData.getValue().getMatchPattern()) == jmsMessage.getBooleanProperty(propertyKey));
      case BYTE:
        return Byte.valueOf(messageMatchData.getValue().getMatchPattern()).equals(jmsMessage.getByteProperty(propertyKey));
      case DOUBLE:
        // Double.equals and Float.equals compare bit patterns, so NaN equals NaN while 0.0 and
        // -0.0 differ.
        return Double.valueOf(messageMatchData.getValue().getMatchPattern()).equals(jmsMessage.getDoubleProperty(propertyKey));
      case FLOAT:
        return Float.valueOf(messageMatchData.getValue().getMatchPattern()).equals(jmsMessage.getFloatProperty(propertyKey));
      case INT:
        return Integer.valueOf(messageMatchData.getValue().getMatchPattern()).equals(jmsMessage.getIntProperty(propertyKey));
      case LONG:
        return Long.valueOf(messageMatchData.getValue().getMatchPattern()).equals(jmsMessage.getLongProperty(propertyKey));
      case STRING:
        return messageMatchData.getValue().matchString(jmsMessage.getStringProperty(propertyKey));
      default:
        return false;
      }
    }

    
    /**
     * Mirrors matchProperty for MapMessage items, reading each typed value from the map body
     * instead of from a message property.
     */
    private boolean matchMapMessageItem(MessagePropertyMatchData messageMatchData, MapMessage mapMessage)
    {
      String propertyKey = messageMatchData.getName();
      JMSPropertyType jmsPropertyType = messageMatchData.getType();
      switch (jmsPropertyType) {
      case BOOLEAN:
        return (Boolean.parseBoolean(messageMatchData.getValue().getMatchPattern()) == mapMessage.getBoolean(propertyKey));
      case BYTE:
        return Byte.valueOf(messageMatchData.getValue().getMatchPattern()).equals(mapMessage.getByte(propertyKey));
      case DOUBLE:
        return Double.valueOf(messageMatchData.getValue().getMatchPattern()).equals(mapMessage.getDouble(propertyKey));
      case FLOAT:
        return Float.valueOf(messageMatchData.getValue().getMatchPattern()).equals(mapMessage.getFloat(propertyKey));
      case INT:
        return Integer.valueOf(messageMatchData.getValue().getMatchPattern()).equals(mapMessage.getInt(propertyKey));
      case LONG:
        return Long.valueOf(messageMatchData.getValue().getMatchPattern()).equals(mapMessage.getLong(propertyKey));
      case STRING:
        return messageMatchData.getValue().matchString(mapMessage.getString(propertyKey));
      default:
        return false;
      }
    }
}
