/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for com.evsatro.cloudikelogbook.model.CoreEvent
 * (see InMemoryStore): the field accessors the model overrides.
 */
package io.realm;

public interface f {
    String F_();
    void b(long j);
    void b(boolean z);
    void c(String str);
    String d();
    void d(String str);
    long f();
    boolean g();
}
