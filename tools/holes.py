"""Builds the 18 holes of /levels from data/levels/plan.txt (one line a hole:
hole par forward middle back shape hazards...).

A hole is laid along +y from the back tee to the pin, a yard being 100 units. Level layout
(little-endian): u16 cell size, s16 origin x, s16 origin y, u16 columns, u16 rows, the heights of
the grid points as s16 ((columns + 1) * (rows + 1), row by row), the surface of each cell as u8
(0 fairway, 1 rough, 2 bunker, 3 water, 4 green, 5 out of bounds), the three tees (s16 x, y),
the pin (s16 x, y), five aim points from the green back towards the tee (s16 x, y), u16 tree
count and each tree (s16 x, y, u16 radius, u16 height), u16 scenery count and each piece
(u8 model, s16 x, y, z, s8 quaternion x y z w with 64 = 1).
"""
import math, struct

CELL = 400


def path_points(back, shape):
    """The centre line from the back tee to the pin, pin at the origin."""
    if shape == 'straight':
        return [(0.0, -back), (0.0, 0.0)]
    corner = 0.42 * back
    a = math.radians(30) * (1 if shape == 'dogleg-right' else -1)
    rest = back - corner
    return [(math.sin(a) * rest, -corner - math.cos(a) * rest), (0.0, -corner), (0.0, 0.0)]


def locate(points, x, y):
    """Signed distance from the centre line (right of the way to the pin is positive) and distance along it to the pin."""
    best, total = None, 0.0
    lengths = [math.hypot(points[i + 1][0] - points[i][0], points[i + 1][1] - points[i][1]) for i in range(len(points) - 1)]
    to_pin = sum(lengths)
    for i in range(len(points) - 1):
        (ax, ay), (bx, by) = points[i], points[i + 1]
        dx, dy, ln = bx - ax, by - ay, lengths[i]
        t = max(0.0, min(1.0, ((x - ax) * dx + (y - ay) * dy) / (ln * ln)))
        px, py = ax + dx * t, ay + dy * t
        dist = math.hypot(x - px, y - py)
        side = 1 if (x - ax) * dy - (y - ay) * dx >= 0 else -1
        s = to_pin - total - ln * t
        if best is None or dist < best[0]:
            best = (dist, side * dist, s)
        total += ln
    return best[1], best[2]


def point_at(points, s):
    """The point of the centre line s units before the pin."""
    pts = list(reversed(points))
    for i in range(len(pts) - 1):
        (ax, ay), (bx, by) = pts[i], pts[i + 1]
        ln = math.hypot(bx - ax, by - ay)
        if s <= ln or i == len(pts) - 2:
            t = min(s / ln, 1.0)
            return ax + (bx - ax) * t, ay + (by - ay) * t
        s -= ln


def build_hole(number, par, yards, shape, hazards):
    back = yards[2] * 100
    points = path_points(back, shape)
    tees = [point_at(points, y * 100) for y in yards]
    middle = yards[1] * 100
    # the green leans one way, about 2 in 100, a different way on each hole
    lean = math.radians(number * 67)
    gx, gy = 0.02 * math.cos(lean), 0.02 * math.sin(lean)
    # the fairway runs back to the forward tee on every hole: the computer's shot search takes a lay-up only on the fairway
    fairway_from = yards[0] * 100 - 2500
    landing = max(6000, middle - 23000)
    creek = 0.35 * middle if par == 5 else max(6000, middle - 21000)
    bunkers = [(point_at(points, 0)[0] + sx, -300, 650) for sx in (-2100, 2100)] if 'bunker-green' in hazards else []
    for side, name in ((-1, 'bunker-left'), (1, 'bunker-right')):
        if name in hazards:
            s = landing if par > 3 else 2600
            cx, cy = point_at(points, s)
            bunkers.append((cx + side * (1900 if par > 3 else 2300), cy, 800 if par > 3 else 650))

    def surface(x, y):
        d, s = locate(points, x, y)
        if x * x + (y / 1.2) ** 2 < 1600 ** 2:
            return 4
        for tx, ty in tees:
            if abs(x - tx) < 700 and abs(y - ty) < 700:
                return 0
        for bx, by, r in bunkers:
            if (x - bx) ** 2 + (y - by) ** 2 < r * r:
                return 2
        if 'water-front' in hazards and 2200 < s < 4200 and abs(d) < 2600:
            return 3
        if 'water-cross' in hazards and creek - 400 < s < creek + 400:
            return 3
        for side, name in ((-1, 'water-left'), (1, 'water-right')):
            if name in hazards and 2200 < side * d < 4200 and 0.2 * back < s < 0.8 * back:
                return 3
        if ('ob-left' in hazards and d < -3200) or ('ob-right' in hazards and d > 3200):
            return 5
        if abs(d) < (1500 if par > 3 else 1200) and s < fairway_from:
            return 0
        return 1

    def height(x, y):
        h = 120 * math.sin(x / 2300.0) * math.cos(y / 3100.0) + 80 * math.sin((x + y) / 4700.0)
        g = math.hypot(x, y)
        if g < 2600:
            w = 1.0 if g < 1800 else (2600 - g) / 800.0
            h = h * (1 - w) + (gx * x + gy * y) * w
        return h

    xs = [p[0] for p in points]
    ys = [p[1] for p in points]
    x0, x1 = min(xs) - 6000, max(xs) + 6000
    y0, y1 = min(ys) - 2500, max(ys) + 3000
    cols, rows = int(math.ceil((x1 - x0) / CELL)), int(math.ceil((y1 - y0) / CELL))
    # centre the hole on the origin so that every position fits 16 bits
    ox, oy = -(cols * CELL) // 2, -(rows * CELL) // 2
    shift_x, shift_y = ox - x0, oy - y0
    kinds = [surface(ox + c * CELL + CELL / 2 - shift_x, oy + r * CELL + CELL / 2 - shift_y) for r in range(rows) for c in range(cols)]
    heights = []
    for r in range(rows + 1):
        for c in range(cols + 1):
            x, y = ox + c * CELL - shift_x, oy + r * CELL - shift_y
            h = height(x, y)
            # water and sand lie a little below the ground around them
            near = [kinds[rr * cols + cc] for rr in (r - 1, r) for cc in (c - 1, c) if 0 <= rr < rows and 0 <= cc < cols]
            if 3 in near:
                h -= 60
            elif 2 in near:
                h -= 40
            heights.append(int(round(h)))
    move = lambda x, y: (int(round(x + shift_x)), int(round(y + shift_y)))
    data = struct.pack('<HhhHH', CELL, ox, oy, cols, rows)
    data += b''.join(struct.pack('<h', h) for h in heights) + bytes(kinds)
    for tx, ty in tees:
        data += struct.pack('<hh', *move(tx, ty))
    data += struct.pack('<hh', *move(0, 0))
    for s in (800, 5000, 11000, 17000, 23000):
        s = min(s, back)
        # an aim point stays out of water and out of bounds
        while surface(*point_at(points, s)) in (3, 5):
            s -= 500
        data += struct.pack('<hh', *move(*point_at(points, s)))
    trees = []
    for side, name in ((-1, 'trees-left'), (1, 'trees-right')):
        if name in hazards:
            s = 2500
            while s < back - 1500:
                cx, cy = point_at(points, s)
                dist = 2600 + (s * 7 % 1000)
                # across the centre line, to the given side
                d2, _ = locate(points, cx + dist, cy)
                trees.append((cx + (dist if d2 * side > 0 else -dist), cy))
                s += 1500
    data += struct.pack('<H', len(trees))
    for tx, ty in trees:
        data += struct.pack('<hhHH', *move(tx, ty), 250, 1200)
    data += struct.pack('<H', len(trees))
    for i, (tx, ty) in enumerate(trees):
        mx, my = move(tx, ty)
        data += struct.pack('<BhhhbbbB', 11 + i % 4, mx, my, int(round(height(tx, ty))), 0, 0, 0, 64)
    return data


def build(plan):
    holes = []
    for line in open(plan, encoding='utf-8'):
        f = line.split()
        if f:
            holes.append(build_hole(int(f[0]), int(f[1]), [int(v) for v in f[2:5]], f[5], f[6:]))
    return holes
