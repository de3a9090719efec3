/*
 * Holds the state of one ship action as mutable package-private fields that other code reads and
 * writes directly. action() lazily parses the actionJson snapshot and reuses the result while the
 * source text is unchanged. The lifecycle predicates derive the ship's stage from
 * handle.subLevelId, operationalAt, cleanupRequested and terminalFailure. enterPhase, markProgress
 * and phaseTimedOut form a watchdog that shares phaseStartedAt, lastProgressAt and phaseAttempts.
 * No method synchronizes, so concurrent callers must coordinate access themselves.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Persistent record for one ship action. */
final class ShipRecord {
    /**
     * Each new record gets a fresh random id, which is also the id printed in the action()
     * warnings.
     */
    UUID actionId = UUID.randomUUID();
    UUID ownerId;
    UUID lastDamagingPlayer;
    long lastPlayerDamageAt;
    UUID parentActionId;
    UUID encounterInstanceId;
    /**
     * phaseStartedAt starts at 0, so the first enterPhase(QUEUED, t) still records a start time,
     * because its no-op check also requires phaseStartedAt > 0.
     */
    ShipPhase phase = ShipPhase.QUEUED;
    long phaseStartedAt;
    long lastProgressAt;
    int phaseAttempts;
    EnvelopeFinalizationState envelopeFinalizationState = EnvelopeFinalizationState.NOT_REQUIRED;
    long envelopeLinkStartedAt;
    boolean terminating;
    /**
     * The handle is final, and hasShip() reads only its subLevelId.
     */
    final ShipHandleRecord handle = new ShipHandleRecord();
    OwnedShipResources resources = new OwnedShipResources();
    PlacementReceipt placement;
    /**
     * Fields marked transient are skipped by Java serialization and by Gson's default
     * serialization, so they return to their initializers when restored that way.
     */
    transient List<String> glueSnapshot;
    transient BlockPos glueSnapshotPlot;
    transient BlockPos glueSnapshotOrigin;
    transient BlockPos ownedEntityPlot;
    transient int clearanceCursorDy;
    transient int clearanceCursorRadius;
    transient int clearanceCursorCell;
    transient boolean clearanceLineOfSightRelaxed;
    transient long clearanceCandidatesExamined;
    transient int clearanceSearchTurns;
    transient int startupRetryCount;
    transient String lastPlacementRejectReason;
    transient SurfaceFlatnessResult lastSurfaceFlatness;
    /**
     * Being a LinkedHashSet, completedActivations keeps insertion order and ignores duplicate
     * adds.
     */
    final Set<String> completedActivations = new LinkedHashSet<>();
    final Map<String, Long> eventLastFired = new LinkedHashMap<>();
    String dimension = "minecraft:overworld";
    String templateId = "";
    String structureKey = "";
    /** JSON snapshot of the action definition. */
    String actionJson = "{}";
    long createdAt;
    long nextAttemptAt;
    long operationalAt;
    long cleanupAt;
    int attempts;
    int generationDepth;
    Vec3 anchor;
    String failureReason = "";
    ResourceLocation allianceGiftFaction;
    boolean allianceGiftDeliveryConfirmed;
    int healthScanCursor;
    boolean cleanupRequested;
    boolean terminalFailure;
    boolean captured;
    UUID factionTargetId;
    long factionTargetAcquiredAt;
    long factionThreatUntil;
    Vec3 factionFleeTarget;
    boolean convoyLeashBroken;
    transient int committedBroadsideSide;
    transient long broadsideSideUntil;
    Vec3 patrolCentre;
    String patrolLabel;
    long patrolResolvedAt;
    UUID patrolObjectiveAction;
    int patrolPointIndex;
    long patrolPointAt;
    boolean patrolLeashBroken;
    String patrolFactionLabel;
    long patrolObjectiveTick = Long.MIN_VALUE;
    PatrolRuntime.Objective patrolObjectiveCache;
    long factionDecisionTick = Long.MIN_VALUE;
    long factionDecisionValidUntil = Long.MIN_VALUE;
    FactionTargeting.Decision factionDecision;
    transient Map<UUID, String> factionCandidateDebugStates = new LinkedHashMap<>();
    transient String factionDecisionDebugState = "";
    transient String convoyDiagnosticState = "";
    transient long convoyDiagnosticAt = Long.MIN_VALUE;
    transient String controlDecisionDebugState = "";
    transient long controlDecisionDebugAt = Long.MIN_VALUE;
    int leverCalibrationPhase = -2;
    boolean leverCalibrationFailed;
    boolean leverCalibrationStoreChecked;
    boolean leverCalibrationAnnounced;
    boolean leverCalibrationSettled;
    int leverCalibrationStalledCalls;
    long leverCalibrationDeadline;
    /**
     * The boxed Boolean fields can also be null, giving a third state besides true and false.
     */
    Boolean clutchEngaged;
    Boolean thrustReversed;
    boolean forwardPropulsionPolarityInverted;
    boolean forwardPropulsionFallbackTried;
    boolean initialPropulsionPolaritySampled;
    boolean initialPropulsionPolarityReversed;
    long approachSampleAt;
    /**
     * NaN defaults compare false against every number, so reading code must test them with
     * Double.isNaN rather than ordinary comparisons.
     */
    double approachSampleDistance = Double.NaN;
    double approachSampleBearing = Double.NaN;
    boolean recoverToTarget;
    boolean recoverySteeringInverted;
    boolean recoverySteeringRetryUsed;
    boolean recoverySteeringRevertUsed;
    int committedRecoveryTurnSide;
    transient long recoveryEnteredAt;
    transient double recoveryEntryDistance = Double.NaN;
    transient double recoveryEntryBearing = Double.NaN;
    transient String recoveryEntryCause = "";
    transient float steeringRequestedAngle = Float.NaN;
    transient float steeringPhysicalAngle = Float.NaN;
    transient float steeringPersistentAngle = Float.NaN;
    transient float steeringPhysicalSampleAngle = Float.NaN;
    transient long steeringPhysicalSampleAt;
    transient double altitudeRequestedSignal = Double.NaN;
    transient int altitudeFinalSignal = -1;
    int stableAltitudeSignal = -1;
    int pendingAltitudeSignal = -1;
    long altitudeSignalChangedAt;
    long altitudeResponseDeadline;
    double altitudeSignalBaselineY = Double.NaN;
    double altitudeSignalBaselineVelocity = Double.NaN;
    boolean awaitingAltitudeResponse;
    ControlAuthority altitudeAuthority = ControlAuthority.HOVER;
    long altitudeAuthorityUntil;
    transient boolean altitudeSafetyOverride;
    transient String altitudeArbitration = "";
    transient String altitudePhysicalReadback = "";
    transient int liftLeverCursor;
    transient boolean forceClimbActive;
    transient boolean forceDescendActive;
    Double lastAltitudeY;
    long lastAltitudeTick;
    double verticalVelocity;
    double stuckSampleX;
    double stuckSampleZ;
    long stuckSampleAt;
    boolean stuckSampleTaken;
    double unattendedHoldY = Double.NaN;
    int stuckEscapePhase;
    long stuckEscapePhaseUntil;
    double stuckEscapeTargetY;
    int stuckEscapeAttempts;
    double stuckClimbStartY;
    long stuckClimbCheckAt;
    boolean attackEnvelopeEntered;
    /**
     * Starting at positive infinity means any finite distance sample is smaller than the initial
     * value.
     */
    double overshootMinimumDistance = Double.POSITIVE_INFINITY;
    long overshootIncreasingSince;
    boolean overshootRecovery;
    double normalTargetY = Double.NaN;
    /** Altitude hold target; not persisted. */
    transient double altitudeHoldTargetY = Double.NaN;
    long stuckHorizontalRecoveryUntil;
    int stuckFailedClimbs;
    long airToAirLastSeen;
    long airworthyFailSince;
    int altitudeHoldSignal = -1;
    long altitudeHoldUntil;
    double altitudeHoldPrecise = Double.NaN;
    double altitudeHeldPrecise = Double.NaN;
    String lastCannonSkipReason;
    double altitudeIntegral;
    Double lastAltitudeError;
    String lastAltitudeMode;
    boolean altitudeOvershootBrake;
    boolean hardMinimumLiftActive;
    String physicsWakeStatus = "not_attempted";
    long physicsWakeLastAt;
    long freezeUntilTick;
    double[] freezePose;
    long ropeParentHoldUntilTick;
    double[] ropeParentHoldPose;
    long leverCalibrationPhaseEndsAt;
    double leverCalibrationBaselineOutput;
    List<Long> leverCalibrationOrder;
    final Map<Long, Double> leverWeights = new LinkedHashMap<>();
    double leverWeightAverage = 1.0;
    transient int healthExemptCount = -1;
    boolean healthBaselineSealed;
    int initialHullCount;
    /** Parsed action, reused while actionJson is unchanged. */
    private transient JsonObject cachedAction;
    private transient String cachedActionSource;
    private transient boolean warnedUnusableAction;
    /**
     * One shared instance is returned for every unusable action across all records, so callers
     * must not mutate the object that action() returns.
     */
    private static final JsonObject EMPTY_ACTION =
            new JsonObject();

    /** Parses actionJson, falling back to an empty object when it is missing or malformed. */
    JsonObject action() {
        // The field is read once, so the blank check, the parse and the cache key all use the same
        // string.
        String source = actionJson;
        // Null, blank and the literal text null, even with surrounding whitespace, yield the empty
        // object without touching the cache.
        if (source == null || source.isBlank() || "null".equals(source.trim())) {
            // A single flag covers both warnings, so each record instance logs at most one of
            // them. Because the flag is transient, it resets when the record is restored by a
            // serializer that skips transient fields.
            if (!warnedUnusableAction) {
                warnedUnusableAction = true;
                Ambush.LOGGER.warn(
                        "Ship journal entry has no usable action definition; treating it as empty: action={}",
                        actionId);
            }
            return EMPTY_ACTION;
        }
        // The code reparses only when the text differs by equals. For example, assigning a new but
        // identical string reuses the cached object.
        if (cachedAction == null || !source.equals(cachedActionSource)) {
            try {
                JsonElement parsed =
                        JsonParser.parseString(source);
                // Valid JSON that is not an object, such as [1,2], is thrown here and lands in the
                // same catch block as syntax errors from parseString.
                if (!parsed.isJsonObject()) {
                    throw new IllegalStateException("not a JSON object");
                }
                cachedAction = parsed.getAsJsonObject();
            } catch (RuntimeException malformed) {
                if (!warnedUnusableAction) {
                    warnedUnusableAction = true;
                    Ambush.LOGGER.warn(
                            "Ship journal entry has a malformed action definition; treating it as empty: action={} reason={}",
                            actionId, malformed.toString());
                }
                // The malformed text is cached as EMPTY_ACTION, so repeated calls with the same
                // bad source do not parse it again.
                cachedAction = EMPTY_ACTION;
            }
            // The cache key is updated on both the success and the failure paths.
            cachedActionSource = source;
        }
        return cachedAction;
    }

    boolean hasShip() {
        return handle.subLevelId != null;
    }

    boolean needsAssembly() {
        // Assembly is needed only when no ship exists and the action is neither being cleaned up
        // nor terminally failed.
        return !hasShip() && !cleanupRequested && !terminalFailure;
    }

    boolean needsFinalization() {
        // operationalAt == 0 marks a ship that exists but is not yet operational. A negative value
        // satisfies neither this check nor isOperational.
        return hasShip() && operationalAt == 0L && !cleanupRequested;
    }

    boolean isOperational() {
        return hasShip() && operationalAt > 0L && !cleanupRequested;
    }

    boolean isCleanupPending() {
        return cleanupRequested;
    }

    /** Advance to a new phase and reset the watchdog baseline. No-op if already there. */
    void enterPhase(ShipPhase newPhase, long gameTime) {
        // A null phase is ignored and changes nothing.
        if (newPhase == null) return;
        // Re-entering the current phase after it has started keeps its start time, its progress
        // time and its attempt count.
        if (phase == newPhase && phaseStartedAt > 0L) return;
        this.phase = newPhase;
        this.phaseStartedAt = gameTime;
        this.lastProgressAt = gameTime;
        // Only a real phase change resets the attempt counter.
        this.phaseAttempts = 0;
    }

    /** Records progress in the current phase and counts the attempt. */
    void markProgress(long gameTime) {
        this.lastProgressAt = gameTime;
        // Attempts are counted only here; enterPhase itself never increments them.
        this.phaseAttempts++;
    }

    /** True when this phase has had no progress for longer than {@code timeoutTicks}. */
    boolean phaseTimedOut(long gameTime, long timeoutTicks) {
        // A zero or negative timeout disables the watchdog.
        if (timeoutTicks <= 0L) return false;
        // The last progress time wins, and the phase start is used only when no progress has been
        // recorded. For example, with phaseStartedAt 100, lastProgressAt 0 and a timeout of 40,
        // gameTime 141 gives 41 > 40 and times out, while 140 does not.
        long baseline = lastProgressAt > 0L ? lastProgressAt : phaseStartedAt;
        // When both timestamps are zero, for example before any enterPhase call or after one made
        // at gameTime 0, the phase never times out.
        if (baseline <= 0L) return false;
        return gameTime - baseline > timeoutTicks;
    }
}
