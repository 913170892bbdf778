/*
 * Immutable pairing of a remote-control type with its two injection-support flags.
 */
package unnamed;

class SecurityOption
{
    private final RcsType rcsType;
    private final BoolPair support;

    public SecurityOption(RcsType rcstype, BoolPair boolpair)
    {
        rcsType = rcstype;
        support = boolpair;
    }
}
