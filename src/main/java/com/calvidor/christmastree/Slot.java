package com.calvidor.christmastree;

/** A slot of the game; the game thread holds an array of them but uses no member */
final class Slot
{
}
