/*
 * Abstracts a Bluetooth adapter: power and discoverable switches, pairing and connecting by
 * address with a PIN, bond removal, a busy check and the local address.
 */
package unnamed;

public interface BluetoothAdapter2
{
    
    void setPowered( boolean state );
    
    boolean isPowered();
    
    boolean isPaired( String address );
    
    boolean pairWith( String address, String pin );
    
    boolean connectTo( String address, String pin );
    
    boolean isBusy();
    
    boolean removeBond( String address );
    
    void setDiscoverable( boolean discoverable );
    
    boolean isDiscoverable();
    
    String getAddress();
}
