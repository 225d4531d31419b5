package globus.glroute;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import globus.glmap.GLMapVectorObject;
import globus.glmap.GLNativeObject;
import globus.glmap.MapPoint;

/**
 * {@link GLRouteBuilder} builds a {@link GLRoute} with step by step geometry,
 * maneuvers with notes and target points.
 *
 * <pre>
 * GLRouteBuilder builder = new GLRouteBuilder();
 *
 * // Add target points
 * GLRoutePoint startPoint = new GLRoutePoint();
 * startPoint.lat = 100;
 * startPoint.lon = 200;
 * startPoint.type = GLRoutePoint.Type.BREAK;
 * builder.addTargetPoint(startPoint);
 *
 * GLRoutePoint endPoint = new GLRoutePoint();
 * endPoint.lat = 100;
 * endPoint.lon = 200;
 * endPoint.type = GLRoutePoint.Type.BREAK;
 * builder.addTargetPoint(endPoint);
 *
 * // Add geometry
 * GLMapVectorObject line = new GLMapVectorObject();
 * line.addCoordinate(new MapPoint(0, 0));
 * line.addCoordinate(new MapPoint(100, 200));
 * line.addCoordinate(new MapPoint(200, 400));
 * builder.addLine(line);
 *
 * // Add maneuver
 * MapPoint[] maneuverPoints = new MapPoint[] { new MapPoint(0, 0), new MapPoint(100, 200) };
 * builder.addManeuver(GLRouteManeuver.Type.Start, maneuverPoints, null);
 *
 * // Create simple instruction for maneuver
 * builder.setManeuverShortInstruction("Start from 1st Ave NE");
 *
 * // Get route build result
 * GLRoute route = builder.build();
 * </pre>
 */
public class GLRouteBuilder extends GLNativeObject {

    /**
     * The native builder is created before any other call, so every setter below acts on that
     * handle until build() is called.
     */
    public GLRouteBuilder() {
        super(create());
    }

    @Override
    protected native long getDisposeFunction();

    /**
     * Returns the native pointer that the base class takes ownership of and releases through the
     * dispose function.
     */
    protected static native long create();

    /**
     * Sets a language that defined the unit of the distance. If a language is not set,
     * the default language is used.
     * @param language specifies a language for the unit
     */
    public native void setLanguage(@NonNull String language);

    /**
     * Target points keep the order they are added in, so add the start before the end as in the
     * class example.
     */
    public native void addTargetPoint(@NonNull GLRoutePoint targetPoint);

    /**
     * Adds a {@code Maneuver}.
     * @param type the type of the maneuver. See {@link GLRouteManeuver.Type} for a list.
     * @param points  geometry points composing the Maneuver
     * @param heights height data for the points. Can be null. If not null, has to be the same length as the points
     * @note Must add maneuvers in a sequential order.
     */
    public void addManeuver(int type, @NonNull @Size(min = 2) MapPoint[] points, @Nullable float[] heights) {
        // A null heights array is accepted and means no height data, but a non-null one must pair
        // one height with each point, for example 3 points need 3 heights.
        if (heights != null && heights.length != points.length)
            throw new IllegalArgumentException("heights length must match points length");
        // The length check runs first so a mismatched array never reaches native code.
        addManeuverNative(type, points, heights);
    }

    private native void addManeuverNative(int type, @NonNull MapPoint[] points, @Nullable float[] heights);

    public native void addLine(@NonNull GLMapVectorObject line);

    /**
     * Applies to the most recently added maneuver, so call it after addManeuver.
     */
    public native void setManeuverTime(double time);

    /**
     * Sets the instruction of type for the added maneuver.
     * @param instructionType the type of the instruction. See {@link GLRouteManeuver.InstructionType} for a list.
     * @param instruction a value of instruction
     */
    public native void setManeuverInstruction(@GLRouteManeuver.InstructionType int instructionType, @NonNull String instruction);

    /**
     * Like the other set...Instruction helpers, this fills one instruction slot of the last added
     * maneuver and passes the InstructionType constant for it.
     */
    public void setManeuverShortInstruction(@NonNull String instruction) {
        setManeuverInstruction(GLRouteManeuver.InstructionType.Short, instruction);
    }

    public void setManeuverTransitionInstruction(@NonNull String instruction) {
        setManeuverInstruction(GLRouteManeuver.InstructionType.Transition, instruction);
    }

    public void setManeuverVerbalPreTransitionInstruction(@NonNull String instruction) {
        setManeuverInstruction(GLRouteManeuver.InstructionType.VerbalPre, instruction);
    }

    public void setManeuverVerbalTransitionInstruction(@NonNull String instruction) {
        setManeuverInstruction(GLRouteManeuver.InstructionType.VerbalTransition, instruction);
    }

    public void setManeuverVerbalPostTransitionInstruction(@NonNull String instruction) {
        setManeuverInstruction(GLRouteManeuver.InstructionType.VerbalPost, instruction);
    }

    /**
     * Adds the turn lane for the added manuever
     * @param laneIndex zero-based index of the lane
     * @param direction the directions bit mask of the lane. See {@link GLRouteManeuver.TurnLaneMask} for a list.
     * @param valid the bit mask of turn lane directions that were encouraged and successfull.
     */
    public native void addLane(int laneIndex, int direction, int valid);

    /**
     * Builds the route, nullable if something went wrong and route has not been finished properly.
     */
    @Nullable
    public native GLRoute build();
}
