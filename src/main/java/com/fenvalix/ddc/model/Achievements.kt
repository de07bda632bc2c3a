/*
 * Accumulates statistics from a list of challenges. calculate walks them newest first, counting
 * totals, challenge types, successes and streaks, and it buckets scores by whole weeks since each
 * challenge ended. The read-only properties derive rates, averages and totals from those fields.
 * Fields are never reset, so a second calculate call adds onto the earlier results.
 */
package com.fenvalix.ddc.model

import com.fenvalix.common.logging.Logger
import com.fenvalix.ddc.context.AppContext
import kotlin.math.roundToInt

class Achievements {

    var count = 0
    var score = 0f
    var streak = 0
    var success = 0
    var types: MutableSet<Challenge.ChallengeType> = HashSet()
    var streakFirst: Int = -1
    var weeklyMap: MutableMap<Int, Float> = mutableMapOf()
    var weeklyCountMap: MutableMap<Int, Int> = mutableMapOf()
    /**
     * -1 means no value yet. The getter reports it as 0, so the comparisons in calculate see 0.
     */
    var streakLongest: Int = -1
        get() = if (field == -1) 0 else field

    val currentStreak: Int
        get() = if (streakFirst == -1) 0 else streakFirst
    /**
     * With count 0 the division gives NaN, which toInt turns into 0. For example, 3 successes out
     * of 4 gives 75.
     */
    val successRate: Int
        get() = (100f * (success.toFloat() / count)).toInt()
    val hours: Int
        get() = totalScore.toInt()
    val days: Int
        get() = totalScore.toInt() / 24
    /**
     * Average score of the challenges that ended within the last seven days, which is bucket 0. An
     * empty bucket gives 0/0, which is NaN and is reported as 0.
     */
    val weekly: Int
        get() = ((weeklyMap[0] ?: 0f) / (weeklyCountMap[0] ?: 0).toFloat()).let { if (it.isNaN()) 0 else it.roundToInt() }
    /**
     * The bucket sums include the scores of failed challenges, whereas score adds only successes.
     */
    val weeklyAverage: Int
        get() = (weeklyMap.values.sum() / weeklyCountMap.values.sum()).let {
            if (it.isNaN()) 0 else it.roundToInt()
        }

    val totalScore: Float
        get() {
            val offset:Int = AppContext.settings().scoreOffset
            Logger.logInfo("Achievement score=$score")
            return (if (offset > 0) {
                Logger.logInfo("Achievement score offset=$offset")
                score + offset.toFloat()
            } else score)
        }

    /**
     * Sorting by endTime descending makes streakFirst the run of successes counted before the
     * first failure is met, which is the most recent run.
     */
    fun calculate(challenges: List<Challenge>) {
        Logger.logInfo("Stats: size " + challenges.size)
        challenges.sortedByDescending { it.endTime }.forEach {

            count++

            types.add(it.challengeType)

            val sinceEnd = System.currentTimeMillis() - it.endTime
            // Counts whole weeks since the challenge ended. A challenge that ended 10 days ago
            // lands in week 1.
            val week = (sinceEnd / (7L * 24L * 60L * 60L * 1000L)).toInt()
            weeklyMap.put(week, (weeklyMap.get(week) ?: 0f) + it.score)
            weeklyCountMap.put(week, (weeklyCountMap.get(week) ?: 0) + 1)

            Logger.logInfo("Weekly $week: ${weeklyMap.get(week)} / ${weeklyCountMap.get(week)} ${it.score}")

            if (it.isSuccess) {
                score += it.score
                streak++
                success++
            } else {
                if (streakFirst == -1) {
                    streakFirst = streak
                }
                if (streakLongest < streak) {
                    streakLongest = streak
                }
                streak = 0
            }

            Logger.logInfo("Stats: item C $count S $score ! $success SF $streakFirst SL $streakLongest S $streak W " + weeklyMap.get(0))

        }

        // If no failure occurred, the current streak and the longest streak both equal the full
        // run of successes.
        if (streakFirst == -1) {
            streakFirst = streak
        }
        if (streakLongest < streak) {
            streakLongest = streak
        }
    }

    fun hasAchievementType(type: Challenge.ChallengeType): Boolean {
        return types.contains(type)
    }

    val typeCount: Int
        get() = types.size
}
