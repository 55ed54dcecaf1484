package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MongoMasker {
  private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoMasker");

  @Inject
  public MongoMasker() {
  }

  /**
   * Converts the query string to a masked query string by replacing all
   * non-keywords with a ?. This is analogous to preparing a statement. By
   * replacing non-keywords with ?, it causes variations of the same query to
   * produce the same query text.
   *
   * @return The masked query text.
   */
  public String generalizeQueryText(String queryBody, int numberLength) {
    // A fresh emitter and parser are made per call, which keeps this singleton free of shared
    // parse state.
    Emitter emitter = new MaskLiteralsEmitter();
    IExpressionParser parser = new MongoParser(emitter, numberLength);
    String queryText = queryBody;
    if (queryText == null) {
      logger.debug("Query string is null");
    } else {
      try {
        parser.parse(queryText);
      } catch (ExpressionParserException e) {
        logger.debug("Error in parsing query. " + e.getMessage());
      }
      // Runs even after a parse failure, so the result is the masked prefix up to the point where
      // parsing stopped.
      queryText = emitter.toString();
    }
    // A null query comes back as null.
    return queryText;
  }
}
