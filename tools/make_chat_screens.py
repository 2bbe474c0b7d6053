#!/usr/bin/env python3
"""Draws the chat screenshots the chat-reading tests hand to the assist session.

Each PNG is a whole phone screen (822x1782, the tests' w411dp-h891dp-xhdpi) the way a WeChat-like
chat app shows it with the keyboard open: status bar, title bar with the chat's name, two people's
bubbles (the peer's white ones on the left beside an avatar, one's own green ones on the right),
the composer, and below it the keyboard's area, which the program crops away.

usage: make_chat_screens.py OUTPUT_DIR FONT_FILE [FACE_INDEX]  (Noto Sans CJK .ttc: face 2 is SC)
"""
import os
import sys

from PIL import Image, ImageDraw, ImageFont

WIDTH, HEIGHT = 822, 1782
# The keyboard's window top at that size (the input view's height is 601 px).
IME_TOP = HEIGHT - 601
BACKGROUND = (237, 237, 237)
PEER_BUBBLE = (255, 255, 255)
SELF_BUBBLE = (149, 236, 105)
TEXT = (25, 25, 25)
AVATAR = int(WIDTH * 0.09)
AVATAR_LEFT = int(WIDTH * 0.025)
BUBBLE_GAP = 12
PADDING_X, PADDING_Y = 22, 20

PEER, SELF = "peer", "self"

SCREENS = {
    # A 1:1 chat with 李明.
    "chat1.png": ("李明", [
        (PEER, "你好，请问这款羊毛大衣还有货吗"),
        (SELF, "您好，有货的，黑色和驼色都有"),
        (PEER, "驼色有中码吗"),
        (SELF, "有的，中码现在还有三件"),
        (PEER, "价格能便宜一点吗"),
        (SELF, "今天下单可以送一条围巾"),
    ]),
    # The same chat scrolled on: its first four bubbles are chat1's last four.
    "chat2.png": ("李明", [
        (PEER, "驼色有中码吗"),
        (SELF, "有的，中码现在还有三件"),
        (PEER, "价格能便宜一点吗"),
        (SELF, "今天下单可以送一条围巾"),
        (PEER, "好的，那我今天下单"),
        (SELF, "好的，我这就给您打包"),
    ]),
    # A group chat: its title carries the member count.
    "group.png": ("产品交流群(5)", [
        (PEER, "大家好，新品明天上架"),
        (SELF, "收到，谢谢通知"),
        (PEER, "记得提前准备库存"),
        (SELF, "好的，我今天就去安排"),
    ]),
}


def draw_avatar(draw, left, top, colors):
    """Four squares, light and dark mixed: a dark one, narrower than the screen's width/16, lies next to the bubble."""
    half = AVATAR // 2
    draw.rectangle([left, top, left + half - 1, top + half - 1], fill=colors[0])
    draw.rectangle([left + half, top, left + AVATAR - 1, top + half - 1], fill=colors[1])
    draw.rectangle([left, top + half, left + half - 1, top + AVATAR - 1], fill=colors[2])
    draw.rectangle([left + half, top + half, left + AVATAR - 1, top + AVATAR - 1], fill=colors[3])


def screen(title, messages, font, title_font):
    image = Image.new("RGB", (WIDTH, HEIGHT), BACKGROUND)
    draw = ImageDraw.Draw(image)
    # Title bar: back arrow, centred name, a hairline below.
    draw.text((24, 48), "<", font=title_font, fill=TEXT)
    draw.text((WIDTH / 2, 68), title, font=title_font, fill=TEXT, anchor="mm")
    draw.line([0, 110, WIDTH, 110], fill=(214, 214, 214), width=1)
    y = 150
    for side, text in messages:
        left_box = draw.textbbox((0, 0), text, font=font)
        text_width, text_height = left_box[2] - left_box[0], font.size
        bubble_width = text_width + 2 * PADDING_X
        bubble_height = text_height + 2 * PADDING_Y
        if side == PEER:
            draw_avatar(draw, AVATAR_LEFT, y, [(250, 220, 120), (20, 110, 60), (240, 170, 190), (120, 40, 140)])
            left = AVATAR_LEFT + AVATAR + BUBBLE_GAP
            colour = PEER_BUBBLE
        else:
            avatar_left = WIDTH - AVATAR_LEFT - AVATAR
            draw_avatar(draw, avatar_left, y, [(150, 30, 30), (250, 240, 160), (40, 60, 120), (190, 230, 250)])
            left = avatar_left - BUBBLE_GAP - bubble_width
            colour = SELF_BUBBLE
        draw.rounded_rectangle([left, y, left + bubble_width, y + bubble_height], radius=8, fill=colour)
        draw.text((left + PADDING_X, y + PADDING_Y - left_box[1]), text, font=font, fill=TEXT)
        y += max(bubble_height, AVATAR) + 34
    # Composer: a bar with a border above it and a white input box.
    composer_top = IME_TOP - 100
    draw.rectangle([0, composer_top, WIDTH, IME_TOP], fill=(247, 247, 247))
    draw.line([0, composer_top, WIDTH, composer_top], fill=(190, 190, 190), width=2)
    draw.rounded_rectangle([90, composer_top + 18, WIDTH - 150, IME_TOP - 18], radius=8, fill=(255, 255, 255))
    # The keyboard's area.
    draw.rectangle([0, IME_TOP, WIDTH, HEIGHT], fill=(209, 213, 219))
    return image


def main():
    output, font_file = sys.argv[1], sys.argv[2]
    face = int(sys.argv[3]) if len(sys.argv) > 3 else 0
    os.makedirs(output, exist_ok=True)
    font = ImageFont.truetype(font_file, 30, index=face)
    title_font = ImageFont.truetype(font_file, 32, index=face)
    for name, (title, messages) in SCREENS.items():
        screen(title, messages, font, title_font).save(os.path.join(output, name))


if __name__ == "__main__":
    main()
