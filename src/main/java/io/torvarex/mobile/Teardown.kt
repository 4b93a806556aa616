package io.torvarex.mobile

/** Shuts a capture down fully and idempotently; the steps are plain functions. */
class Teardown(private val steps: List<Pair<String, () -> Unit>>) {
    private var done = false
    /** Runs each step once, continuing past failures; returns the names of the steps that threw. */
    fun run(): List<String> {
        if (done) return emptyList()
        // This is set before any step runs, so a second call does nothing, even one made from
        // inside a step.
        done = true
        val failed = mutableListOf<String>()
        steps.forEach { (name, step) -> if (runCatching(step).isFailure) failed += name }
        return failed
    }
}
