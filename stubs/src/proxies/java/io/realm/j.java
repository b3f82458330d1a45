/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for com.evsatro.cloudikelogbook.model.EventRef
 * (see InMemoryStore): the field accessors the model overrides.
 */
package io.realm;

import com.evsatro.cloudikelogbook.model.CoreEvent;

public interface j {
    String b();
    void b(CoreEvent coreEvent);
    void b(String str);
    CoreEvent c();
}
