package ru.gallanor.tai.ui.screens

/** Делит значение пополам. */
private object HalveInt : (Int) -> Int {
    /**
     * Integer division truncates toward zero: 7 gives 3, -7 gives -3.
     */
    override fun invoke(n: Int) = n / 2
}
