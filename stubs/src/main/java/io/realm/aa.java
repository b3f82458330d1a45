/*
 * Stand-in for the proxy interface that Realm's annotation processor generates for com.evsatro.cloudikefiles.core.model.UploadTask
 * (see InMemoryStore): the field accessors the model overrides.
 */
package io.realm;

public interface aa {
    void b(float f2);
    void b(boolean z);
    void d(long j);
    void e(long j);
    void f(long j);
    void f(String str);
    void g(String str);
    void h(String str);
    String i();
    void i(String str);
    String j();
    void j(String str);
    String k();
    void k(String str);
    String l();
    String m();
    long n();
    long o();
    long p();
    boolean q();
    float r();
    String s();
}
