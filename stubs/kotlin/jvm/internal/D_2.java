// Stand-in for an R8-renamed kotlin.jvm.internal.Ref.ObjectRef (D_2): a captured variable's box.
package kotlin.jvm.internal;

public final class D_2 {
    public Object a;
}
