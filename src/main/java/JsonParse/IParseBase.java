/*
 * Declares a single method that turns a JSON string into an object of type T.
 */
package JsonParse;

public interface IParseBase<T> {
	T parseFromJson(String json);
}
