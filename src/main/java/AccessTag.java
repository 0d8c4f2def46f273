/**
 * Empty type, used only as a parameter of a WallSegment constructor.
 */
public final class AccessTag {
	
}
