/*
 * Holds a transaction start time and footer markup; each getFooter or toString call prepends a
 * script tag setting elapsed server time and a browser-side timestamp.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

public class FooterAttribute {
   private long txStart;
   private String footer;

   public FooterAttribute(long txStartTime, String footer) {
      this.txStart = txStartTime;
      this.footer = footer;
   }

   /** {@inheritDoc} */
   public String toString() {
      return getFooter();
   }

   /**
    * Generate the footer, with the "meta tag" attached.
    *
    * @return the footer
    */
   public String getFooter() {
      // Elapsed time is computed per call, e.g. start 1000 and now 1250 gives _AD_RT = 250.
      return "<script type='text/javascript'>var _AD_RT = " + (System.currentTimeMillis() - txStart) + "; var _AD_LB = (new Date()).getTime();</script>" + this.footer;
   }
}
