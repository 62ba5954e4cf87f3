/*
 * Fits unknowns so that hard equations hold exactly and observation equations are met by least
 * squares over the solutions the hard ones allow. When a residual exceeds the tolerance, the worst
 * observation becomes a hard equation pinned to the edge of its tolerance band and the fit is
 * redone. Row reduction for both the hard system and the normal equations goes through reduce.
 */
package com.selterio.anyfield.propertysurvey.geometry

import kotlin.math.abs

object LinearMetricAdjustment {
    data class Equation(
        val coefficients: DoubleArray,
        val value: Double
    )

    /**
     * Values are null when no solution is produced; underconstrained marks only a rank-deficient
     * fit.
     */
    data class Result(
        val values: DoubleArray?,
        val underconstrained: Boolean
    )

    fun solve(
        size: Int,
        hard: List<Equation>,
        observations: List<Equation>,
        tolerance: Double
    ): Result {
        // Observations exceeding the tolerance are pinned to the tolerance bound and the system is solved again
        val relaxations = mutableListOf<Equation>()
        /**
         * Each pass either returns or adds one relaxation, which bounds the loop.
         */
        repeat(observations.size + 1) {
            val equations = hard + relaxations
            // Inconsistent equations, including clashing relaxations, give no values.
            val reduced = reduce(equations, size) ?: return Result(null, false)
            val pivotColumns = reduced.map { row ->
                (0 until size).first { abs(row[it]) > 1e-10 }
            }
            val freeColumns = (0 until size).filter { it !in pivotColumns }
            val particular = DoubleArray(size)
            reduced.forEachIndexed { index, row ->
                particular[pivotColumns[index]] = row[size]
            }
            // One null-space vector per free column: 1 there and the negated reduced entries at
            // the pivot columns.
            val basis = freeColumns.map { free ->
                DoubleArray(size).also { vector ->
                    vector[free] = 1.0
                    reduced.indices.forEach { index ->
                        vector[pivotColumns[index]] = -reduced[index][free]
                    }
                }
            }
            // Re-expresses each observation in the free parameters, with the particular solution
            // moved into the value.
            val reducedObservations = observations.map { equation ->
                Equation(
                    coefficients = DoubleArray(freeColumns.size) { index ->
                        equation.coefficients.dot(basis[index])
                    },
                    value = equation.value - equation.coefficients.dot(particular)
                )
            }
            // Normal equations of the least-squares fit over the free parameters.
            val normalEquations = freeColumns.indices.map { left ->
                Equation(
                    coefficients = DoubleArray(freeColumns.size) { right ->
                        reducedObservations.sumOf { it.coefficients[left] * it.coefficients[right] }
                    },
                    value = reducedObservations.sumOf { it.coefficients[left] * it.value }
                )
            }
            val reducedParameters = reduce(normalEquations, freeColumns.size)
                ?: return Result(null, false)
            // Fewer pivots than parameters means the observations leave a free direction
            // undetermined, for example when there are free columns but no observations.
            if (reducedParameters.size < freeColumns.size) {
                return Result(null, true)
            }
            val parameters = DoubleArray(freeColumns.size)
            reducedParameters.forEach { row ->
                parameters[freeColumns.indices.first { abs(row[it]) > 1e-10 }] =
                    row[freeColumns.size]
            }
            val solution = DoubleArray(size) { column ->
                particular[column] + basis.indices.sumOf { basisIndex ->
                    basis[basisIndex][column] * parameters[basisIndex]
                }
            }
            val residuals = observations.map { observation ->
                observation to (observation.coefficients.dot(solution) - observation.value)
            }
            val offenders = residuals.filter { (_, residual) ->
                abs(residual) > tolerance + 1e-8
            }
            // Ties go to the earliest observation.
            val worst = offenders.maxByOrNull { (_, residual) -> abs(residual) }
                ?: return Result(solution, false)
            // Example: size 1, observations x=10 and x=12, tolerance 0.5: the fit gives 11 with
            // residuals +1 and -1, so x=10.5 becomes hard on the next pass.
            relaxations += Equation(
                coefficients = worst.first.coefficients,
                value = worst.first.value + if (worst.second > 0.0) tolerance else -tolerance
            )
        }
        return Result(null, false)
    }

    /**
     * Iterates the receiver's length; other must be at least as long.
     */
    private fun DoubleArray.dot(other: DoubleArray): Double {
        var sum = 0.0
        indices.forEach { sum += this[it] * other[it] }
        return sum
    }

    // Gauss-Jordan elimination; returns null when the system is inconsistent
    private fun reduce(equations: List<Equation>, variableCount: Int): List<DoubleArray>? {
        // Copies each row, padded or cut to variableCount, with the value appended.
        val rows = equations.map { equation ->
            equation.coefficients.copyOf(variableCount + 1).also { it[variableCount] = equation.value }
        }.toMutableList()
        var pivotRow = 0
        for (column in 0 until variableCount) {
            // Picks the largest magnitude in this column; break once rows run out.
            val selected = (pivotRow until rows.size)
                .maxByOrNull { abs(rows[it][column]) } ?: break
            // Such a column gets no pivot and stays free.
            if (abs(rows[selected][column]) <= 1e-10) continue
            val temporary = rows[pivotRow]
            rows[pivotRow] = rows[selected]
            rows[selected] = temporary
            val pivot = rows[pivotRow][column]
            for (index in column..variableCount) rows[pivotRow][index] /= pivot
            // Clearing above and below the pivot gives reduced row echelon form, which solve reads
            // directly.
            rows.indices.forEach { row ->
                if (row == pivotRow) return@forEach
                val factor = rows[row][column]
                for (index in column..variableCount) {
                    rows[row][index] -= factor * rows[pivotRow][index]
                }
            }
            pivotRow += 1
        }
        rows.forEach { row ->
            val variablesAllZero = (0 until variableCount).all { abs(row[it]) <= 1e-9 }
            // Zero coefficients with a nonzero value means the contradiction 0 = c.
            if (variablesAllZero && abs(row[variableCount]) > 1e-7) return null
        }
        // Only pivot rows, each with a leading 1 in its own column.
        return rows.take(pivotRow)
    }
}
