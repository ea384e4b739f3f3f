Level 10: The Frozen Hall.
The last gate before Morg's land. Spikes and flames guard every room. Keep your health up.