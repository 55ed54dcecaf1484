/*
 * Turns one runtime object into a flat PrimitiveData list, tagged with a collection type and
 * starting path.
 */
package com.fenvetra.ee.service.analytics.autodata.collection;

import com.fenvetra.ee.service.analytics.autodata.model.PrimitiveData;

import java.util.List;

public interface IDataCollectionIntrospector {
    List<PrimitiveData> getPrimitiveDataOnRuntime(final Object object, final String collectionType,
                                                         final String path);
}
