package globus.glroute;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import globus.glmap.GLMapVectorObject;
import globus.glmap.GLNativeObject;
import globus.glmap.MapPoint;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * {@link GLRouteManeuver} is a turn-by-turn maneuver for a route.
 */

public class GLRouteManeuver extends GLNativeObject {
    /**
     * Package-private because maneuvers are created only from native route or tracker data.
     */
    GLRouteManeuver(long ref) { super(ref); }

    @Override
    protected native long getDisposeFunction();

    /**
     * @return the type of the maneuver, see {@link GLRouteManeuver.Type}
     */
    @Type public native int getType();

    /**
     * @return zero-based index indicating where the maneuver is located in the route
     */
    public native int getIndex();

    /**
     * @return length in meters of the maneuver
     */
    public native double getLength();

    /**
     * @param other another maneuver
     * @return maneuver equal length
     */
    public native double getEqualLength(@NonNull GLRouteManeuver other);

    /**
     * @return time in seconds that is required to complete the maneuver
     */
    public native double getTime();

    /**
     * @see GLRouteBuilder#setManeuverInstruction
     */
    @NonNull
    public native String getInstruction(@InstructionType int type);

    /**
     * These getters only pick an InstructionType and match the setters on GLRouteBuilder one for
     * one.
     */
    @NonNull
    public String getShortInstruction() {
        return getInstruction(InstructionType.Short);
    }

    @NonNull
    public String getTransitionInstruction() {
        return getInstruction(InstructionType.Transition);
    }

    @NonNull
    public String getVerbalPreTransitionInstruction() {
        return getInstruction(InstructionType.VerbalPre);
    }

    @NonNull
    public String getVerbalTransitionInstruction() {
        return getInstruction(InstructionType.VerbalTransition);
    }

    @NonNull
    public String getVerbalPostTransitionInstruction() {
        return getInstruction(InstructionType.VerbalPost);
    }

    @NonNull
    public native MapPoint getStartPoint();

    @NonNull
    public native MapPoint getEndPoint();

    /**
     * @return an exit count on a roundabout
     */
    public native int getRoundaboutExitCount();

    /**
     * Holds the line built on the first getLine() call so the native geometry is created at most
     * once per maneuver.
     */
    private GLMapVectorObject cachedLine = null;

    /**
     * Not synchronized, so two threads racing on the first call may each build a line and the
     * later one stays cached.
     */
    public GLMapVectorObject getLine() {
        GLMapVectorObject rv = cachedLine;
        if (rv == null) {
            rv = createLine();
            cachedLine = rv;
        }
        return rv;
    }

    private native GLMapVectorObject createLine();

    public native int getLineStartIndex();

    public native int getLineEndIndex();

    /**
     * @return a number of lanes or index + 1 of the last lane with activeDirections != 0
     */
    public native int getLanesCount();

    /**
     * Returns the directions bit mask for the specified lane,
     * can be combination of those: continue, sharp left, left, slight left, slight right, right, sharp right, reverse
     * @param laneIndex zero-based index of the lane
     */
    public native int getTurnDirectionsAtLane(int laneIndex);

    /**
     * Returns the bit mask of turn lane directions that would lead to success (valid).
     * Can be combination of those: continue, sharp left, left, slight left, slight right, right, sharp right, reverse
     * @param laneIndex zero-based index of the lane
     */
    public native int getValidTurnAtLane(int laneIndex);

    /**
     * Returns the bit mask of turn lane directions that form the active maneuver.
     * Can be combination of those: continue, sharp left, left, slight left, slight right, right, sharp right, reverse
     * @param laneIndex zero-based index of the lane
     */
    public native int getActiveTurnAtLane(int laneIndex);


    /**
     * Source-only retention means this check runs at compile time only, and any int can still
     * reach native code at run time.
     */
    @IntDef({Type.None, Type.Start, Type.StartRight, Type.StartLeft, Type.Destination, Type.DestinationRight, Type.DestinationLeft,
            Type.Becomes, Type.Continue, Type.SlightRight, Type.Right, Type.SharpRight, Type.UturnRight,
            Type.UturnLeft, Type.SharpLeft, Type.Left, Type.SlightLeft, Type.RampStraight,
            Type.RampRight, Type.RampLeft, Type.ExitRight, Type.ExitLeft, Type.StayStraight,
            Type.StayRight, Type.StayLeft, Type.Merge, Type.RoundaboutEnter, Type.RoundaboutExit,
            Type.FerryEnter, Type.FerryExit, Type.Transit, Type.TransitTransfer, Type.TransitRemainOn,
            Type.TransitConnectionStart, Type.TransitConnectionTransfer,
            Type.TransitConnectionDestination, Type.PostTransitConnectionDestination,
            Type.MergeRight, Type.MergeLeft, Type.ElevatorEnter, Type.StepsEnter, Type.EscalatorEnter,
            Type.BuildingEnter, Type.BuildingExit, Type.LevelChange, Type.ParkVehicle})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        // These values are passed as plain ints across the native boundary, so renumbering them
        // changes what existing callers send.
        int None = 0;
        int Start = 1;
        int StartRight = 2;
        int StartLeft = 3;
        int Destination = 4;
        int DestinationRight = 5;
        int DestinationLeft = 6;
        int Becomes = 7;
        int Continue = 8;
        int SlightRight = 9;
        int Right = 10;
        int SharpRight = 11;
        int UturnRight = 12;
        int UturnLeft = 13;
        int SharpLeft = 14;
        int Left = 15;
        int SlightLeft = 16;
        int RampStraight = 17;
        int RampRight = 18;
        int RampLeft = 19;
        int ExitRight = 20;
        int ExitLeft = 21;
        int StayStraight = 22;
        int StayRight = 23;
        int StayLeft = 24;
        int Merge = 25;
        int RoundaboutEnter = 26;
        int RoundaboutExit = 27;
        int FerryEnter = 28;
        int FerryExit = 29;
        int Transit = 30;
        int TransitTransfer = 31;
        int TransitRemainOn = 32;
        int TransitConnectionStart = 33;
        int TransitConnectionTransfer = 34;
        int TransitConnectionDestination = 35;
        int PostTransitConnectionDestination = 36;
        int MergeRight = 37;
        int MergeLeft = 38;
        int ElevatorEnter = 39;
        int StepsEnter = 40;
        int EscalatorEnter = 41;
        int BuildingEnter = 42;
        int BuildingExit = 43;
        int LevelChange = 44;
        int ParkVehicle = 45;
    }

    @IntDef({InstructionType.Short, InstructionType.Transition, InstructionType.VerbalPre,
            InstructionType.VerbalTransition, InstructionType.VerbalPost})
    @Retention(RetentionPolicy.SOURCE)
    public @interface InstructionType {
        int Short = 0;
        int Transition = 1;
        int VerbalPre = 2;
        int VerbalTransition = 3;
        int VerbalPost = 4;
    }

    /**
     * flag = true lets lint accept OR-combined values such as LEFT | SLIGHT_LEFT = 0x18.
     */
    @IntDef(flag = true, value = {
            TurnLaneMask.EMPTY,
            TurnLaneMask.NONE,
            TurnLaneMask.THROUGH,
            TurnLaneMask.SHARP_LEFT,
            TurnLaneMask.LEFT,
            TurnLaneMask.SLIGHT_LEFT,
            TurnLaneMask.SLIGHT_RIGHT,
            TurnLaneMask.RIGHT,
            TurnLaneMask.SHARP_RIGHT,
            TurnLaneMask.REVERSE,
            TurnLaneMask.MERGE_LEFT,
            TurnLaneMask.MERGE_RIGHT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface TurnLaneMask {
        // EMPTY is zero, the absence of any bit, while NONE is its own bit, 0x01.
        int EMPTY = 0x00;
        int NONE = 0x01;
        int THROUGH = 0x02;
        int SHARP_LEFT = 0x04;
        int LEFT = 0x08;
        int SLIGHT_LEFT = 0x10;
        int SLIGHT_RIGHT = 0x20;
        int RIGHT = 0x40;
        int SHARP_RIGHT = 0x80;
        int REVERSE = 0x100;
        int MERGE_LEFT = 0x200;
        int MERGE_RIGHT = 0x400;
    }
}
