package unnamed;

/**
 * Uses BaseKeyMapper unchanged and adds no behavior of its own.
 */
public class DefaultKeyMapper extends BaseKeyMapper
{

}
