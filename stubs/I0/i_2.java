// Stand-in for the Facebook SDK's FacebookCallback (see com.facebook.a_2).
package I0;

public interface i_2<T> {
    void onSuccess(T result);

    void onCancel();

    void onError(l_2 error);
}
