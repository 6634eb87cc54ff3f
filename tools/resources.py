#!/usr/bin/env python3
"""Writes the MIDlet's packed resources into src/main/resources, in the formats that Strings,
BitmapFont and GameCanvas read: the two language files (writeUTF entries) and blank placeholder
art (one writeInt length and PNG block per image). Run it again after changing a text."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# index: (English, Czech); 55 to 61 translate BaseMidlet's built-in labels; unread texts are empty
TEXTS = {
    1: ('Info', 'Info'),
    2: ('Card game for two players', 'Karetní hra pro dva hráče'),
    3: ('Version: ', 'Verze: '),
    4: ('Vendor: ', 'Dodavatel: '),
    5: ('Client: ', 'Klient: '),
    6: ('Server: ', 'Server: '),
    8: ('Platform: ', 'Platforma: '),
    9: ('Total memory: ', 'Celková paměť: '),
    10: ('Free memory: ', 'Volná paměť: '),
    11: ('Encoding: ', 'Kódování: '),
    12: ('Locale: ', 'Národní prostředí: '),
    13: ('App ID: ', 'ID aplikace: '),
    14: ('Back', 'Zpět'),
    15: ('About', 'O hře'),
    16: ('Mau-Mau for two players. Get rid of your cards: play a card of the suit or the rank '
         'of the top card, or draw from the deck. A 7 makes the next player draw two cards for '
         'each 7 in the stack unless he answers with a 7, an ace makes him wait a turn, and a '
         'queen goes on anything and names the suit. After three rounds the lower score wins.',
         'Mau-Mau pro dva hráče. Zbavte se svých karet: zahrajte kartu v barvě nebo hodnotě '
         'vrchní karty, nebo si líznete z balíčku. Sedmička nutí dalšího hráče líznout dvě karty '
         'za každou sedmu, pokud neodpoví sedmou, eso ho nechá stát a svrškem lze přebít cokoli '
         'a zvolit barvu. Po třech kolech vyhrává nižší skóre.'),
    17: ('Your draw offer was accepted.', 'Vaše nabídka remízy byla přijata.'),
    18: ('Your draw offer was declined.', 'Vaše nabídka remízy byla odmítnuta.'),
    21: ('Offer a draw', 'Nabídnout remízu'),
    22: ('Resign', 'Vzdát se'),
    23: ('Leave the game', 'Opustit hru'),
    24: ('Yes', 'Ano'),
    25: ('No', 'Ne'),
    26: ('OK', 'OK'),
    27: ('Menu', 'Menu'),
    28: ('Cancel', 'Zrušit'),
    29: ('Offer your opponent a draw?', 'Nabídnout soupeři remízu?'),
    30: ('Do you really want to resign?', 'Opravdu se chcete vzdát?'),
    31: ('Your opponent offers a draw. Do you accept?', 'Soupeř nabízí remízu. Přijímáte?'),
    32: ('The game ends in a draw.', 'Hra končí remízou.'),
    33: ('You accepted the draw.', 'Přijali jste remízu.'),
    34: ('You resigned. You lose.', 'Vzdali jste se. Prohráváte.'),
    35: ('Your opponent resigned. You win!', 'Soupeř se vzdal. Vyhráváte!'),
    36: ('You lost.', 'Prohráli jste.'),
    37: ('You won!', 'Vyhráli jste!'),
    38: ('The game is tied.', 'Hra skončila nerozhodně.'),
    39: ('Your time is up. You lose.', 'Váš čas vypršel. Prohráváte.'),
    40: ("Your opponent's time is up. You win!", 'Soupeři vypršel čas. Vyhráváte!'),
    41: ('On-line', 'On-line'),
    43: ('Exit', 'Konec'),
    44: ('Select', 'Vybrat'),
    45: ('Settings', 'Nastavení'),
    46: ('Credits (thousands)', 'Kredity (v tisících)'),
    47: ('Clear', 'Smazat'),
    48: ('Send', 'Odeslat'),
    49: ('Sound', 'Zvuk'),
    50: ('Chat', 'Chat'),
    51: ('Press any key', 'Stiskněte klávesu'),
    52: ('Round ', 'Kolo '),
    53: ('Final score', 'Konečné skóre'),
    54: ('You must wait', 'Musíte stát'),
    55: ('On-line', 'On-line'),
    56: ('Communication error', 'Chyba komunikace'),
    57: ('An error occurred during communication: ', 'Při komunikaci došlo k chybě: '),
    58: ('Exit', 'Konec'),
    59: ('Abort', 'Přerušit'),
    60: ('Critical error', 'Kritická chyba'),
    61: ('Malformed server data', 'Chybná data ze serveru'),
}


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def language(name, prefix, own_name, column):
    body = utf(prefix) + utf(own_name)
    body += b''.join(utf(TEXTS.get(i, ('', ''))[column]) for i in range(62))
    write(name, body)


def png(w, h, fill, border=None):
    """A plain w x h RGBA image of one colour, with a one pixel frame when border is given."""
    rows = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            edge = border is not None and (x in (0, w - 1) or y in (0, h - 1))
            row += bytes(border if edge else fill)
        rows += row

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def block(image):
    return struct.pack('>i', len(image)) + image


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


CLEAR = (0, 0, 0, 0)
WHITE = (255, 255, 255, 255)
BLACK = (0, 0, 0, 255)
CARD = png(40, 56, WHITE, BLACK)
IMAGES = [
    png(128, 160, (0, 96, 0, 255)),        # 0 the table under TableView
    png(128, 30, (0, 64, 0, 255)),         # 1 the players' bar
    png(40, 56, (0, 0, 160, 255), BLACK),  # 2 deck and card back
    png(12, 12, (255, 204, 51, 255)),      # 3 new message
    png(9, 9, (51, 204, 255, 255)),        # 4 received line
    png(12, 12, (200, 200, 200, 255)),     # 5 help
    png(9, 9, (255, 136, 0, 255)),         # 6 own line
    png(42, 58, CLEAR, (0, 255, 0, 255)),  # 7 playable frame
    png(42, 58, CLEAR, (255, 0, 0, 255)),  # 8 not playable frame
] + [png(16, 16, WHITE, BLACK) for suit in range(4)]  # 9 to 12 the suits

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    language('lng_default', 'en', 'English', 0)
    language('lng_locale', 'cs', 'Česky', 1)
    write('images', struct.pack('>i', len(IMAGES)) + b''.join(block(i) for i in IMAGES))
    write('cards', struct.pack('>i', 32) + block(CARD) * 32)
    write('icons', block(png(16, 16, WHITE, BLACK)) * 9)
    write('glyphs', struct.pack('>i', 42) + block(png(5, 7, CLEAR)) * 42)
