package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;

import java.util.Collection;

/**
* RSDWrapper is a wrapper for Request Segment Data and is the basic unit
* transferrable across classes.
*/
public class RSDWrapper {
  
  /**
   * Fields are package-visible for same-package access. The retry count only grows and is private,
   * with nothing here reading it.
   */
  RequestSegmentData requestSegmentData;
  Collection<IErrorObject> errorObjects;
  String reason;
  
  private int retryCount = 0;
  
  public RSDWrapper(RequestSegmentData requestSegmentData, Collection<IErrorObject> errorObjects, String reason) {
    this.requestSegmentData = requestSegmentData;
    this.errorObjects = errorObjects;
    this.reason = reason;
  }
  
  public void incrementRetry() {
      retryCount += 1;
    }
  }
