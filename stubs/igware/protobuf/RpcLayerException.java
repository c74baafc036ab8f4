/*
 * Stand-in for the maker's SDK exception igware.protobuf.RpcLayerException (checked): a failed call
 * to the cloud service.
 */
package igware.protobuf;

public class RpcLayerException extends Exception {
    public RpcLayerException(String message) {
        super(message);
    }
}
