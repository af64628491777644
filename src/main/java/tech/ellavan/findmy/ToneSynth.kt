package tech.ellavan.findmy

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin

/**
 * Low-frequency tone generator writing mono 16-bit samples.
 *
 * Two shapes: a steady low tone, and a logarithmic sweep that rises from
 * minimum to maximum over a set period and repeats. A pulse gate can be
 * layered on top of either shape (see [setPulse]).
 * [start]/[stop] control only an overall fade in/out; the pulse rhythm,
 * independent of the fade, is driven by [fill]'s own per-sample position
 * counter.
 */
class ToneSynth(private val sampleRate: Int = 44100) {

    enum class Shape { STEADY, SWEEP }

    companion object {
        /** Preset tone frequencies (Hz). */
        val PRESETS = listOf(35.0, 45.0, 60.0, 80.0, 110.0, 160.0)
        const val MIN_HZ = 25.0
        const val MAX_HZ = 200.0

        /** Fade-in/out on the overall tone start/stop. */
        const val RAMP_MS = 40.0

        /** Fade at each gate edge inside a pulsed tone, to avoid a click at
         *  the pulse boundary. */
        const val PULSE_RAMP_MS = 12.0
    }

    var isSilent = true
        private set

    /** Gate shape (ms): tone on [onMs], silent for [offMs]. (0, 0) means
     *  no gate (continuous output). */
    private var onMs = 0
    private var offMs = 0
    private var pulsePos = 0.0

    private var phase = 0.0
    private var gain = 0.0          // current overall-output (fade) gain
    private var targetGain = 0.0    // fade target (1.0 = audible, 0.0 = ramping silent)

    private var shape = Shape.STEADY
    private var steadyHz = 55.0

    private var sweepFrom = 30.0
    private var sweepTo = 150.0
    private var sweepSeconds = 4.0
    private var sweepPos = 0.0

    /** Holds [hz] constant; cancels any sweep. */
    fun setSteady(hz: Double) {
        shape = Shape.STEADY
        steadyHz = hz.coerceIn(MIN_HZ, MAX_HZ)
    }

    /** Logarithmic sweep from [fromHz] to [toHz] over the full [seconds]. */
    fun setSweep(fromHz: Double, toHz: Double, seconds: Double) {
        shape = Shape.SWEEP
        sweepFrom = fromHz.coerceIn(MIN_HZ, MAX_HZ)
        sweepTo = toHz.coerceIn(MIN_HZ, MAX_HZ)
        // The 0.25 s floor keeps the divisor in currentHz positive.
        sweepSeconds = seconds.coerceAtLeast(0.25)
        sweepPos = 0.0
    }

    /** Gates the tone on/off ([onMs] on, [offMs] off per cycle). Combines
     *  with either [setSteady] or [setSweep]'s shape. `setPulse(0, 0)`
     *  returns to continuous output. */
    fun setPulse(onMs: Int, offMs: Int) {
        this.onMs = onMs.coerceAtLeast(0)
        this.offMs = offMs.coerceAtLeast(0)
        pulsePos = 0.0
    }

    /** Starts (or resumes) the tone with a short fade-in. */
    fun start() { targetGain = 1.0; isSilent = false }

    /** Fades the tone out; [isSilent] flips true once it's actually quiet. */
    fun stop() { targetGain = 0.0 }

    /** Hard reset to a clean silent state. */
    fun reset() {
        phase = 0.0; gain = 0.0; targetGain = 0.0
        sweepPos = 0.0; pulsePos = 0.0; isSilent = true
    }

    /** The instantaneous frequency. */
    fun currentHz(): Double = when (shape) {
        Shape.STEADY -> steadyHz
        Shape.SWEEP -> {
            // At the midpoint of a 30 to 150 Hz sweep this gives 30 × √5 ≈ 67 Hz.
            val t = (sweepPos / sweepSeconds).coerceIn(0.0, 1.0)
            // Logarithmic: the perceived "rise" stays even across octaves.
            sweepFrom * exp(ln(sweepTo / sweepFrom) * t)
        }
    }

    /** Writes [count] mono 16-bit samples. Always writes the output — the
     *  fade tail reaches true silence before flipping [isSilent]. */
    fun fill(out: ShortArray, count: Int = out.size): Int {
        val dt = 1.0 / sampleRate
        val dtMs = 1000.0 / sampleRate
        val cycleMs = (onMs + offMs).toDouble()
        // At 44100 Hz a 40 ms fade spans 1764 samples, so each sample moves gain by about 0.000567
        // and a full 0 to 1 fade takes 40 ms.
        val slew = 1.0 / (sampleRate * RAMP_MS / 1000.0)   // fade step/sample
        for (i in 0 until count) {
            // Fade toward the target.
            gain = when {
                gain < targetGain -> (gain + slew).coerceAtMost(targetGain)
                gain > targetGain -> (gain - slew).coerceAtLeast(targetGain)
                else -> gain
            }
            // Pulse gate: a short linear ramp at each edge of the on phase.
            val pulseGain = if (cycleMs <= 0.0) 1.0 else {
                val onPhase = pulsePos < onMs
                // In the on phase this is the distance to the nearer edge. With onMs = 100 and
                // pulsePos = 5, gain is 5 / 12 ≈ 0.42, rising to 1 by 12 ms.
                val edgeMs = if (onPhase) minOf(pulsePos, onMs - pulsePos)
                    else minOf(pulsePos - onMs, cycleMs - pulsePos)
                if (onPhase) (edgeMs / PULSE_RAMP_MS).coerceIn(0.0, 1.0) else 0.0
            }
            if (cycleMs > 0) {
                pulsePos += dtMs
                // Subtracting keeps the leftover fraction, so each cycle stays exactly onMs +
                // offMs long.
                if (pulsePos >= cycleMs) pulsePos -= cycleMs
            }
            val hz = currentHz()
            val s = gain * pulseGain
            out[i] = (sin(phase) * s * Short.MAX_VALUE).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
            phase += hz * 2 * PI * dt
            // Wrapping keeps the sine argument small so precision holds over long runs.
            if (phase > 2 * PI) phase -= 2 * PI
            if (shape == Shape.SWEEP) {
                sweepPos += dt
                // The sweep jumps back to sweepFrom, but phase carries on unbroken.
                if (sweepPos > sweepSeconds) sweepPos = 0.0   // repeat
            }
        }
        // Checked once per call, so isSilent flips only after the block in which gain reaches
        // zero.
        if (targetGain == 0.0 && gain <= 0.0) isSilent = true
        return count
    }
}
