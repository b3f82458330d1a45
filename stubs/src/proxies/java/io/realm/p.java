/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for com.evsatro.cloudikelogbook.model.IdsEvent
 * (see InMemoryStore): the field accessors the model overrides.
 */
package io.realm;

import com.evsatro.cloudikelogbook.model.CoreEvent;

public interface p {
    String J_();
    void a(CoreEvent coreEvent);
    void a(String str);
    void b(String str);
    String c();
    void c(String str);
    CoreEvent d();
    void d(String str);
    String f();
    String g();
}
