Level 9: The Deep Mines.
Below the mountain lies a maze of tunnels and gates. The blue gem is hidden somewhere in the dark.