/*
 * Builds a Client from an input of type T.
 */
package sacred.alliance.magic.client;

/**
 * 按条件生成客户端
 */
public interface ClientFactory<T> {

	Client createClient(T t);
}
