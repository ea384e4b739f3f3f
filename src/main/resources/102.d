Level 3: The Windmill Hill.
The miller's boxes block the path. Break them open, some hide coins or keys.