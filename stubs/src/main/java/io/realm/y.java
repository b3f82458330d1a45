/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for com.evsatro.cloudikefiles.core.model.SyncItem
 * (see InMemoryStore): the field accessors the model overrides.
 */
package io.realm;

public interface y {
    void c(long j);
    void d(long j);
    void e(long j);
    void e(String str);
    void f(String str);
    String g();
    void g(String str);
    String h();
    void h(String str);
    String i();
    void i(String str);
    long j();
    long k();
    long l();
    String m();
    String n();
}
