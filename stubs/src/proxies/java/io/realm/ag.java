/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for com.evsatro.cloudikelogbook.model.FamilyEvent
 * (see InMemoryStore): the field accessors the model overrides.
 */
package io.realm;

import com.evsatro.cloudikelogbook.model.CoreEvent;

public interface ag {
    void a(CoreEvent coreEvent);
    void a(String str);
    String b();
    void b(String str);
    CoreEvent c();
    String d();
}
