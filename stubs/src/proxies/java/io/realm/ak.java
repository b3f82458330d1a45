/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for com.evsatro.cloudikelogbook.model.EventCounter
 * (see InMemoryStore): the field accessors the model overrides.
 */
package io.realm;

import com.evsatro.cloudikelogbook.model.CoreEvent;

public interface ak {
    void b(int i);
    void b(long j);
    void b(CoreEvent coreEvent);
    void b(String str);
    String d();
    CoreEvent e();
    int f();
    long g();
}
