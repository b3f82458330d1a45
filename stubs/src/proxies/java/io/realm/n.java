/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for com.evsatro.cloudikelogbook.model.MessageEvent
 * (see InMemoryStore): the field accessors the model overrides.
 */
package io.realm;

import com.evsatro.cloudikelogbook.model.CoreEvent;

public interface n {
    String I_();
    String b();
    void b(CoreEvent coreEvent);
    CoreEvent c();
    String d();
    void d(String str);
    void e(String str);
    void f(String str);
}
