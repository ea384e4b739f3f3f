Bonus stage: Ice Vault.
The vault is full of treasure, but the floor crumbles fast. Keep moving.