/*
 * Plain holder for a user name and a secret string, both public.
 */
package unnamed;

public class Credentials {

    public Credentials() {
    }

    public String secret;
    public String user;
}
