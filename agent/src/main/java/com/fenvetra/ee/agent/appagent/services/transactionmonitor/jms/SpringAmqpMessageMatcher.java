/*
 * Applies message match rules to Spring AMQP messages, reusing the JMS rule model with a shorter
 * check list: correlation ID, destination name and text content, in that order. Unlike the parent,
 * it checks neither destination type nor message properties. The shared flag therefore stays
 * false, and the result is NO_MATCH, unless at least one criterion the rule specifies was tested
 * and passed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMatchType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.SpringAmqpMessage;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;

public class SpringAmqpMessageMatcher extends MessageMatcher {

	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringAmqpMessageMatcher");

	@Override
	public TransactionMatchType matchPayLoad(IMatchPointPayload payLoad, IMatchPointRule matchRule,
			String definitionName, boolean isExcludeRule) {
		ADBoolean match = new ADBoolean(false);
		return matchMessage((SpringAmqpMessage) payLoad, (MessageMatchRule) matchRule, match) ? TransactionMatchType.MATCH
				: TransactionMatchType.NO_MATCH;
	}

	/**
	 * Overloads the parent's matchMessage by parameter type rather than overriding it, and the
	 * private helpers below belong to this class only. Exceptions are logged at error level with
	 * the message text and stack trace, then reported as no match.
	 */
	public boolean matchMessage(SpringAmqpMessage springAMQPMessage, MessageMatchRule messageMatchRule, ADBoolean match) {
		try {
			if (!matchCorrelationID(springAMQPMessage, messageMatchRule, match))
				return false;

			if (!matchDestinationName(springAMQPMessage, messageMatchRule, match))
				return false;

			if (!matchMessageContents(springAMQPMessage, messageMatchRule, match))
				return false;
		}
		catch (Exception ex) {
			logger.error("match failed for SpringAmqpMessage" + springAMQPMessage.toString(), ex);
			return false;
		}

		if (logger.isDebugEnabled())
			logger.debugParams("matched for message %s : %b", new Object[]{springAMQPMessage.toString(), match.get()});

		return match.get();
	}

	/**
	 * Follows the same rule as the JMS correlation check: skipped when the rule has no correlation
	 * ID, otherwise the pattern must match, and a pass sets the flag.
	 */
	private boolean matchCorrelationID(SpringAmqpMessage springAMQPMessage,
			MessageMatchRule messageMatchRule,
			ADBoolean match) {
		if (messageMatchRule.getJmsCorrelationID() != null) {
			if (logger.isDebugEnabled())
				logger.debugParams("matching rule's correlation ID [%s] with spring AMQP message's correlation id [%s].", 
						new Object[]{messageMatchRule.getJmsCorrelationID().getMatchPattern(), springAMQPMessage.getJmsCorrelationID()});
			if (!messageMatchRule.getJmsCorrelationID().matchString(springAMQPMessage.getJmsCorrelationID())) {
				return false;
			}
			match.set(true);
		}
		return true;
	}

	private boolean matchDestinationName(SpringAmqpMessage springAMQPMessage,
			MessageMatchRule messageMatchRule,
			ADBoolean match) {
		if ((messageMatchRule.getDestination() != null) && (messageMatchRule.getDestination().getDestinationNameData() != null)) {
			if (logger.isDebugEnabled())
				logger.debugParams("matching rule's destination name [%s] with spring AMQP message's destination name [%s].", 
						new Object[]{messageMatchRule.getDestination().getDestinationNameData(), 
						springAMQPMessage.getDestination().getDestinationName()});
			if (!messageMatchRule.getDestination().getDestinationNameData().matchString(springAMQPMessage.getDestination().getDestinationName())) {
				return false;
			}
			match.set(true);
		}
		return true;
	}

	/**
	 * Passes without setting the flag when the rule has no content part or the message is not
	 * TEXT. A TEXT message fails if the rule's content type is not TEXT, and otherwise must
	 * satisfy the rule's text pattern. The message-type test comes first, so non-text messages
	 * never fail here.
	 */
	private boolean matchMessageContents(SpringAmqpMessage springAMQPMessage,
			MessageMatchRule messageMatchRule,
			ADBoolean match) {
		logger.debug("Spring AMQP message content matching");
		if (messageMatchRule.getMessageContent() == null)
			return true;
		if (springAMQPMessage.getMessageType() != MessageType.TEXT)
			return true;
		if (messageMatchRule.getMessageContent().getMessageMatchType() != springAMQPMessage.getMessageType())
			return false;
		
		if (logger.isDebugEnabled())
			logger.debugParams("Spring AMQP message content matching [%s] with [%s].", 
					new Object[]{messageMatchRule.getMessageContent().getTextMessageMatchData(),
					springAMQPMessage.getContent()});
		if (messageMatchRule.getMessageContent().getTextMessageMatchData().matchString(springAMQPMessage.getContent())) {
			match.set(true);
			return true;
		}
		return false;
	}
}
