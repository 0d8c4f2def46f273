/**
 * Empty type, used only as a parameter of a GolfCanvas$1 constructor.
 */
public final class GolfCanvas$2 {
	
}
