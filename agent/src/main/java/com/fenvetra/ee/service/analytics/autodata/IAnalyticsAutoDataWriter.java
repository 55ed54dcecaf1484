/*
 * Sink for CollectionData: offer hands over one item and reports a boolean, while start and stop
 * bracket its lifetime.
 */
package com.fenvetra.ee.service.analytics.autodata;

import com.fenvetra.ee.service.analytics.autodata.model.CollectionData;

public interface IAnalyticsAutoDataWriter {
    boolean offer(final CollectionData collectionData);

    void start();

    void stop();
}
