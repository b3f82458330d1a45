/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for com.evsatro.cloudikelogbook.model.AlbumReference
 * (see InMemoryStore): the field accessors the model overrides.
 */
package io.realm;

import com.evsatro.cloudikelogbook.model.CoreEvent;

public interface ae {
    void a(CoreEvent coreEvent);
    void a(String str);
    void b(String str);
    void c(String str);
    String d();
    void d(String str);
    CoreEvent e();
    String f();
    String g();
    String h();
}
